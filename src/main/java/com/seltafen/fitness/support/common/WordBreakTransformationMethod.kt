package com.seltafen.fitness.support.common

import android.text.method.ReplacementTransformationMethod

/**
 * Shows hyphens and spaces as their non-breaking forms, so a long word such as an email address
 * is wrapped by character instead of at those marks.
 */
object WordBreakTransformationMethod : ReplacementTransformationMethod() {

    private val original = charArrayOf('-', ' ')
    private val replacement = charArrayOf('\u2011', '\u00A0')

    override fun getOriginal(): CharArray = original

    override fun getReplacement(): CharArray = replacement
}
