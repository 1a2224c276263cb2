/*
 * Maps any exception to a long toast of the check-in link error text, so the exception's own
 * message is never shown.
 */
package com.seltafen.fitness.utils.deeplink

import com.seltafen.fitness.R
import com.seltafen.fitness.support.extension.showLongToast
import com.seltafen.fitness.ui.core.BaseActivity

private class CheckInLinkErrorCallback(private val activity: BaseActivity<*>) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        activity.showLongToast(activity.getString(R.string.checkinLinkError))
    }
}

fun addCheckInError(activity: BaseActivity<*>): (Exception) -> Unit = CheckInLinkErrorCallback(activity)

/**
 * Behaves exactly like addCheckInError, since each factory builds a fresh instance of the same
 * class and the two differ only in name.
 */
fun viewCheckInError(activity: BaseActivity<*>): (Exception) -> Unit = CheckInLinkErrorCallback(activity)
