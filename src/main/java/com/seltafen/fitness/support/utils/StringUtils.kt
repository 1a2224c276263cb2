/*
 * String helpers that build uppercase initials from space-separated words, plus chainable
 * SpannableString helpers that add a style span or a relative text size over a range.
 */
package com.seltafen.fitness.support.utils

import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import java.util.Locale

fun String.initials(count: Int = 3): String {
    val names = this.split(' ')
    // Splitting on single spaces leaves empty pieces where spaces repeat, and mapNotNull drops
    // them, so "ann  lee" gives "AL"; take then keeps at most count letters.
    val nameInitials = names.mapNotNull { it.firstOrNull()?.toString() }
    if (nameInitials.isEmpty()) {
        return ""
    }
    return nameInitials.reduce { acc, s -> acc + s }
        .uppercase(Locale.getDefault())
        .take(count)
}

fun String.firstAndLastInitials(): String {
    if (isEmpty()) {
        return this
    }
    val names = this.split(' ')
    // A single word gives its first two letters, so "bob" gives "BO", or its one letter if the
    // word is that short.
    if (names.size == 1) {
        return if (names[0].length > 1) {
            names[0][0].uppercaseChar().toString() + names[0][1].uppercaseChar().toString()
        } else {
            names[0][0].uppercaseChar().toString()
        }
    }
    val nameInitials = names.mapNotNull { it.firstOrNull()?.toString() }
    if (nameInitials.isEmpty()) {
        return ""
    }
    val initials =
        nameInitials.reduce { acc, s -> acc + s }
            .uppercase(Locale.getDefault())
    // With several words only the first and last initials are kept, so "Ann Marie Lee" gives "AL".
    return initials.first().toString() + initials.last().toString()
}

fun String.toSpannableString(): SpannableString {
    return SpannableString(this)
}

fun SpannableString.setStyle(style: Int, start: Int, end: Int): SpannableString {
    setSpan(StyleSpan(style), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    return this
}

fun SpannableString.setFontSize(relativeSize: Float, start: Int, end: Int): SpannableString {
    setSpan(RelativeSizeSpan(relativeSize), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    return this
}
