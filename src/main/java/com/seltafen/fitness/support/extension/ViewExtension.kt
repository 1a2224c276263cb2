/*
 * Small helpers for View, EditText and ProgressBar: clicks routed through SafeClickListener,
 * visibility set from a flag, background swaps that keep padding, a plain text-change callback and
 * an animated progress bar.
 */
package com.seltafen.fitness.support.extension

import android.animation.ObjectAnimator
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.seltafen.fitness.support.common.SafeClickListener

fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    setOnClickListener(SafeClickListener(onSafeClick = onSafeClick))
}

/**
 * VISIBLE when show, else hiddenVisibility.
 */
fun View.toggleVisibility(show: Boolean, hiddenVisibility: Int = View.GONE) {
    visibility = if (show) View.VISIBLE else hiddenVisibility
}

/**
 * Same result as toggleVisibility with its default of GONE.
 */
fun View.setVisibility(show: Boolean) {
    visibility = if (show) View.VISIBLE else View.GONE
}

/**
 * Sets a drawable background and puts the view's own padding back, which a background resets.
 */
fun View.setViewBackgroundWithoutResettingPadding(@DrawableRes backgroundRes: Int) {
    // Padding is read first, because after the background assignment these getters may already
    // return the background's padding.
    val left = paddingLeft
    val top = paddingTop
    val right = paddingRight
    val bottom = paddingBottom
    background = ContextCompat.getDrawable(context, backgroundRes)
    setPadding(left, top, right, bottom)
}

fun EditText.onTextChanged(onChanged: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // A null sequence is passed on as an empty string; only this callback is forwarded,
            // and the other two do nothing.
            onChanged(s?.toString() ?: "")
        }

        override fun afterTextChanged(s: Editable?) {}
    })
}

/**
 * Empty string when the text is null.
 */
fun EditText.getStringText(): String = text?.toString() ?: ""

/**
 * Moves the bar to progress over 300 ms.
 */
fun ProgressBar.setAnimatedProgress(progress: Int) {
    // Starts from the bar's current progress and drives the setProgress setter found by the
    // property name.
    ObjectAnimator.ofInt(this, "progress", this.progress, progress).apply {
        duration = 300
        start()
    }
}
