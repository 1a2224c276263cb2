/*
 * Builds a rounded-rectangle text avatar from a name's initials and sets it on the image view,
 * falling back to the name's first two characters when fewer than two initials exist.
 */
package com.seltafen.fitness.support.extension

import androidx.appcompat.widget.AppCompatImageView

import com.amulyakhare.textdrawable.TextDrawable
import com.amulyakhare.textdrawable.util.ColorGenerator

import java.util.regex.Matcher
import java.util.regex.Pattern

fun AppCompatImageView.textAvatar(mealName: String) {
    // Matches an ASCII letter at the start or after a space, so "grilled chicken salad" collects
    // "GCS" and keeps "GC".
    val p: Pattern = Pattern.compile("((^| )[A-Za-z])")
    val m: Matcher = p.matcher(mealName)
    var initials = ""
    while (m.find()) {
        initials += m.group().trim().toUpperCase()
    }
    val eventName = if (initials.length > 1) {
        initials.substring(0, 2)
    } else {
        // Covers names with zero or one matched initial, e.g. "123 rice" yields "12".
        mealName.trim().take(2).toUpperCase()
    }

    // The color is random on each call, so the same name can get different colors.
    val color = ColorGenerator.MATERIAL.randomColor
    val drawable = TextDrawable.builder().buildRoundRect(eventName, color, 15)
    setImageDrawable(drawable)
}
