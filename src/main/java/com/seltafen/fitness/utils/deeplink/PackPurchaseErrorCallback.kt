/*
 * Shows the general error message as a long toast for any failure of the pack purchase prepay
 * check, ignoring what the exception contains.
 */
package com.seltafen.fitness.utils.deeplink

import com.seltafen.fitness.R
import com.seltafen.fitness.support.extension.showLongToast
import com.seltafen.fitness.ui.core.BaseActivity

private class PackPurchaseErrorCallback (private val activity: BaseActivity<*>): (Exception) -> Unit {
    override fun invoke(e: Exception) {
        activity.showLongToast(activity.getString(R.string.errorMessage))
    }
}

fun packPurchasePrepayCheckError(activity: BaseActivity<*>): (Exception) -> Unit = PackPurchaseErrorCallback(activity)
