/*
 * Turns any failure into a long toast of the callLinkError text, ignoring the exception;
 * latestLiveSessionError hands it out as an (Exception) -> Unit.
 */
package com.seltafen.fitness.utils.deeplink

import com.seltafen.fitness.R
import com.seltafen.fitness.support.extension.showLongToast
import com.seltafen.fitness.ui.core.BaseActivity

private class CallLinkErrorCallback (private val activity: BaseActivity<*>): (Exception) -> Unit {
    override fun invoke(e: Exception) {
        activity.showLongToast(activity.getString(R.string.callLinkError))
    }
}

fun latestLiveSessionError(activity: BaseActivity<*>): (Exception) -> Unit = CallLinkErrorCallback(activity)
