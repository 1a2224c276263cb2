package com.seltafen.fitness.utils.deeplink

import com.seltafen.fitness.R
import com.seltafen.fitness.support.extension.showLongToast
import com.seltafen.fitness.ui.core.BaseActivity

/**
 * Same message as CheckInLinkErrorCallback; exception details never reach the user.
 */
private class CheckInLinkErrorCallback2(private val activity: BaseActivity<*>) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        activity.showLongToast(activity.getString(R.string.checkinLinkError))
    }
}

fun viewCheckInError(activity: BaseActivity<*>): (Exception) -> Unit = CheckInLinkErrorCallback2(activity)
