/*
 * Builds the text an edit would produce and checks it as a number. Returning an empty string
 * rejects the edit; returning null keeps it as typed.
 */
package com.seltafen.fitness.ui.helper

import android.text.InputFilter
import android.text.Spanned

/**
 * Accepts numbers with at most digitsBeforeDecimal digits before the point, digitsAfterDecimal
 * after it (none allows no point) and no larger than maxValue.
 */
class DecimalsInputFilter(
    private val digitsBeforeDecimal: Int,
    private val digitsAfterDecimal: Int,
    private val maxValue: Double
) : InputFilter {

    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        // The proposed text: the kept part before the edit, the new characters, then the rest
        // after it.
        val result = dest.subSequence(0, dstart).toString() +
            source.subSequence(start, end) + dest.subSequence(dend, dest.length)
        if (result.isEmpty()) return null
        val parts = result.replace(',', '.').split(".")
        if (parts.size > 2) return ""
        if (parts.size == 2 && digitsAfterDecimal == 0) return ""
        if (parts[0].length > digitsBeforeDecimal) return ""
        if (parts.size == 2 && parts[1].length > digitsAfterDecimal) return ""
        // A lone point is kept so a number can start with it. With 3 and 2 digits and a max of
        // 500, "12,5" passes as 12.5, while "600" is rejected.
        val value = result.replace(',', '.').toDoubleOrNull() ?: return if (result == "." || result == ",") null else ""
        return if (value > maxValue) "" else null
    }
}
