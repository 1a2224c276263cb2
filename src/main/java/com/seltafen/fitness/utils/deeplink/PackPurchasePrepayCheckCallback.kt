/*
 * Forwards a prepay check response to the purchase activity, which verifies it.
 */
package com.seltafen.fitness.utils.deeplink

import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.planpurchase.BasePurchaseActivity
import com.seltafen.repository.model.payment.PaymentPrePayCheckResponse

private class PackPurchasePrepayCheckCallback (private val activity: BaseActivity<*>): (PaymentPrePayCheckResponse) -> Unit {
    /**
     * If the activity is not a BasePurchaseActivity, the as? cast yields null and the response is
     * dropped without any message.
     */
    override fun invoke(response: PaymentPrePayCheckResponse) {
        (activity as? BasePurchaseActivity)?.verifyPrePayCheckResponse(response)
    }
}

fun packPurchasePrepayCheckOk(activity: BaseActivity<*>): (PaymentPrePayCheckResponse) -> Unit = PackPurchasePrepayCheckCallback(activity)
