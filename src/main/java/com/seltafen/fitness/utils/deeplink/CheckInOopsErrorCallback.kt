/*
 * Shows the generic oops-went-wrong text as a long toast for any exception it receives, discarding
 * the exception; editCheckInError exposes it as a function value.
 */
package com.seltafen.fitness.utils.deeplink

import com.seltafen.fitness.R
import com.seltafen.fitness.support.extension.showLongToast
import com.seltafen.fitness.ui.core.BaseActivity

private class CheckInOopsErrorCallback(private val activity: BaseActivity<*>) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        activity.showLongToast(activity.getString(R.string.txt_error_oops_went_wrong))
    }
}

fun editCheckInError(activity: BaseActivity<*>): (Exception) -> Unit = CheckInOopsErrorCallback(activity)
