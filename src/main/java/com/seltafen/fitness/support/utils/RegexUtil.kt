/*
 * Checks email strings against the platform's email address pattern. Null and empty strings are
 * rejected before any matching is tried.
 */
package com.seltafen.fitness.support.utils

import android.util.Patterns

object RegexUtil {
    fun isEmailValid(email: String?): Boolean =
        !email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}

fun String?.isValidMail(): Boolean = RegexUtil.isEmailValid(this)
