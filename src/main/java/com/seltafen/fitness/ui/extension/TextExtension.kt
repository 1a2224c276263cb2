package com.seltafen.fitness.ui.extension

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.repository.extension.localized as localizedText

/**
 * The text for the device language from locales, or this text.
 */
fun String.localized(locales: Map<String, String>?): String = localizedText(locales)

/**
 * Every number in the text, such as "1,200" or "2.5", drawn in the given typeface.
 */
fun String.toNumberBold(typeface: Typeface): SpannableString {
    val spannable = SpannableString(this)
    Regex("\\d+([.,]\\d+)*").findAll(this).forEach {
        spannable.setSpan(
            CustomTypefaceSpan("", typeface),
            it.range.first,
            it.range.last + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    return spannable
}

/**
 * " <bullet> 25%" in bold, the percent rounded to a whole number.
 */
fun Double.spannablePercentText(bullet: String): CharSequence {
    val spannable = SpannableString(" " + bullet + " " + format(0) + "%")
    spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return spannable
}
