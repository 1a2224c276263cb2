package com.seltafen.fitness.ui.helper

import android.text.InputFilter
import android.text.Spanned

/**
 * Accepts only whole numbers from min to max, and the first digits of one while it is typed.
 */
class IntegerFilterMinMax(private val min: Int, private val max: Int) : InputFilter {

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        val result = dest.subSequence(0, dstart).toString() +
            source.subSequence(start, end) + dest.subSequence(dend, dest.length)
        if (result.isEmpty()) return null
        val value = result.toIntOrNull() ?: return ""
        if (value in min..max) return null
        // A number below min is kept while more digits can still bring it into min..max.
        var low = value.toLong()
        var high = low
        while (value >= 0 && low <= max) {
            if (high >= min) return null
            low *= 10
            high = high * 10 + 9
        }
        return ""
    }
}
