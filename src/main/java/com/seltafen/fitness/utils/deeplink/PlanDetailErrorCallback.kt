/*
 * Shows the exception's own message as a long toast, or the plan link error text when that message
 * is null; for example, an exception created without a message shows planLinkError.
 */
package com.seltafen.fitness.utils.deeplink

import com.seltafen.fitness.R
import com.seltafen.fitness.support.extension.showLongToast
import com.seltafen.fitness.ui.core.BaseActivity

private class PlanDetailErrorCallback(private val activity: BaseActivity<*>) : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        activity.showLongToast(exception.message ?: activity.getString(R.string.planLinkError))
    }
}

fun planDetailError(activity: BaseActivity<*>): (Exception) -> Unit = PlanDetailErrorCallback(activity)
