/*
 * Extension helpers that each apply one span over a whole SpannableString, and a formatter built
 * on them that turns a count of seconds into styled text with bold numbers and localized unit
 * words. The formatter builds the seconds, minutes and hours pieces in that order and returns as
 * soon as the value fits the units built so far. Zero-valued lower units are dropped, except that
 * a value under 60 always shows its seconds.
 */
package com.seltafen.fitness.ui.utils

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.Spanned.SPAN_EXCLUSIVE_INCLUSIVE
import android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan

import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.fitness.ui.R

fun SpannableString.spanColor(color: Int) {
    this.setSpan(
        ForegroundColorSpan(color),
        0,
        this.length,
        SPAN_INCLUSIVE_EXCLUSIVE
    )
}

fun SpannableString.spanRelativeSize(size: Float) {
    this.setSpan(
        RelativeSizeSpan(size),
        0,
        this.length,
        SPAN_EXCLUSIVE_EXCLUSIVE
    )
}

fun SpannableString.spanStyle(typeface: Int) {
    this.setSpan(
        StyleSpan(typeface),
        0,
        this.length,
        SPAN_INCLUSIVE_EXCLUSIVE
    )
}

/**
 * Unlike the other helpers this uses SPAN_EXCLUSIVE_INCLUSIVE, so text later inserted at the end
 * takes on the typeface.
 */
fun SpannableString.spanCustomTypeface(typeface: Typeface) {
    this.setSpan(
        CustomTypefaceSpan("", typeface),
        0, this.length, SPAN_EXCLUSIVE_INCLUSIVE
    )
}

fun SpannableString.spanAbsSize(textSize: Int) {
    this.setSpan(
        AbsoluteSizeSpan(textSize),
        0,
        this.length,
        SPAN_EXCLUSIVE_EXCLUSIVE
    )
}

fun Long.toSpannedDurationFormat(
    context: Context,
    numberSize: Float = 1f,
    notationSize: Float = 0.8f,
    numberColor: Int = Color.BLACK,
    notationColor: Int = Color.BLACK
): CharSequence {
    // Seconds within the minute, e.g. 3725 gives 5.
    val sec = this % 60

    val secInWordsSpan = SpannableString(
        if (sec == 1L)
            context.getString(R.string.sec)
        else
            context.getString(R.string.secs)
    )
    secInWordsSpan.spanColor(notationColor)
    secInWordsSpan.spanRelativeSize(notationSize)

    val secSpan = SpannableString(sec.toString())
    secSpan.spanColor(numberColor)
    secSpan.spanStyle(Typeface.BOLD)
    secSpan.spanRelativeSize(numberSize)

    // Under a minute only seconds appear, even when zero, so 0 gives "0" plus the plural seconds
    // word.
    if (this < 60) {
        return TextUtils.concat(secSpan, " ", secInWordsSpan)
    }


    // Minutes within the hour: 3725 / 60 = 62, and 62 % 60 = 2.
    val min = (this / 60) % 60
    val minInWordsSpan = SpannableString(
        if (min == 1L)
            context.getString(R.string.min)
        else
            context.getString(R.string.mins)
    )
    minInWordsSpan.spanColor(notationColor)
    minInWordsSpan.spanRelativeSize(notationSize)

    val minSpan = SpannableString(min.toString())
    minSpan.spanColor(numberColor)
    minSpan.spanStyle(Typeface.BOLD)
    minSpan.spanRelativeSize(numberSize)

    if (this < 3600) {
        // Whole minutes drop the seconds part, e.g. 120 gives only "2" and the plural minutes
        // word.
        if (this % 60 == 0L) {
            return TextUtils.concat(minSpan, " ", minInWordsSpan)
        }
        return TextUtils.concat(minSpan, " ", minInWordsSpan, " ", secSpan, " ", secInWordsSpan)
    }


    // Hours are not wrapped at 24, so 90000 seconds give 25.
    val hr = this / 3600
    val hrInWordsSpan = SpannableString(
        if (hr == 1L)
            context.getString(R.string.hr)
        else
            context.getString(R.string.hrs)
    )
    hrInWordsSpan.spanColor(notationColor)
    hrInWordsSpan.spanRelativeSize(notationSize)

    val hrSpan = SpannableString(hr.toString())
    hrSpan.spanColor(numberColor)
    hrSpan.spanStyle(Typeface.BOLD)
    hrSpan.spanRelativeSize(numberSize)

    // Divisible by 60 means zero seconds, and divisible by 3600 also means zero minutes, e.g. 7200
    // gives just 2 and the plural hours word.
    if (this % 60 == 0L) {
        if (this % 3600 == 0L) {
            return TextUtils.concat(hrSpan, " ", hrInWordsSpan)
        }
        return TextUtils.concat(hrSpan, " ", hrInWordsSpan, " ", minSpan, " ", minInWordsSpan)
    }


    // Seconds are non-zero here: 3605 has 0 minutes, so minutes are skipped, while 3725 shows 1, 2
    // and 5 with their unit words.
    return if (min == 0L) {
        TextUtils.concat(hrSpan, " ", hrInWordsSpan, " ", secSpan, " ", secInWordsSpan)
    } else {
        TextUtils.concat(
            hrSpan, " ", hrInWordsSpan, " ", minSpan, " ", minInWordsSpan, " ", secSpan, " ", secInWordsSpan
        )
    }
}
