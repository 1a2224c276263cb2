/*
 * Wraps Google Play Billing for subscription purchases from one activity and reports progress
 * through LiveData. start() opens the connection, and the setup and disconnect callbacks post
 * states. querySubsSKUs returns product details through onSkuDetailsResponse into skusLiveData.
 * launchPurchaseFlow opens the Play purchase screen, and the purchases listener turns each
 * successful purchase into a token wrap stored by PCTokenRepository. end() closes the connection.
 */
package com.seltafen.repository.manager

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.dump
import com.seltafen.repository.components.PCTokenWrap
import com.seltafen.repository.core.PCTokenRepository
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

class InAppBillingManager(private val activity: Activity) : CoroutineScope, BillingClientStateListener, SkuDetailsResponseListener {

    /**
     * Carries either BillingResponseCode values or the companion's own codes. postValue lets
     * billing callbacks on any thread update it, and observers may see only the latest of several
     * quick posts.
     */
    val inAppStateLiveData = MutableLiveData<Int>()
    val skusLiveData = MutableLiveData<List<SkuDetails>>()

    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            dump("PurchasesUpdatedListener ${billingResult.responseCode} Purchases: ${purchases?.size}")
            // The raw code is posted first, so observers also see cancelled or failed purchases.
            // Purchases are stored only when the code is OK and the list is not null.
            inAppStateLiveData.postValue(billingResult.responseCode)
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (purchase in purchases)
                    handlePurchase(purchase)
            }
        }

    /**
     * This single client is bound to the listener above, so every purchase result from
     * launchPurchaseFlow arrives there.
     */
    private var billingClient: BillingClient =
        BillingClient.newBuilder(activity as Context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()

    /**
     * Coroutines launched from this class run on the IO dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO

    /**
     * Only a state is posted here and no reconnect is attempted, so a caller must call start()
     * again.
     */
    override fun onBillingServiceDisconnected() {
        dump("$INAPP_LOG onBillingServiceDisconnected")
        inAppStateLiveData.postValue(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        dump("$INAPP_LOG onBillingSetupFinished responseCode: ${billingResult.responseCode} DebugMessage: ${billingResult.debugMessage}")
        // A non-OK setup result is only logged. The state stays IDLE from start().
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            inAppStateLiveData.postValue(CONNECTION_CONNECTED)
        }
    }

    fun start() {
        inAppStateLiveData.postValue(IDLE)
        // When the client is already ready, no new connection starts and CONNECTION_CONNECTED is
        // not posted again.
        if (billingClient.isReady.not()) {
            billingClient.startConnection(this)
        }
    }

    fun end() {
        inAppStateLiveData.postValue(IDLE)

        if (billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    fun querySubsSKUs(skus: List<String>) {
        dump("Querying SKUs: $skus")
        inAppStateLiveData.postValue(IDLE)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skus).setType(BillingClient.SkuType.SUBS)
        // This object is the listener, so the results arrive later in onSkuDetailsResponse.
        billingClient.querySkuDetailsAsync(params.build(), this)
    }

    fun launchPurchaseFlow(skuDetails: SkuDetails) {
        inAppStateLiveData.postValue(IN_PROGRESS)
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails).build()
        // The returned result only tells whether the flow opened. The purchase outcome arrives
        // through purchasesUpdatedListener.
        billingClient.launchBillingFlow(activity, flowParams).also {
            dump("$INAPP_LOG Launch Response Code: ${it.responseCode}")
        }
    }

    fun queryPurchases(listener: PurchasesResponseListener) {
        // Owned subscriptions go only to the given listener, and the LiveData is not touched.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, listener)
    }

    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        dump("$INAPP_LOG SKU Details: ${billingResult.debugMessage} : $skuDetailsList")
        // A null list is posted as an empty list. An error result therefore looks like an empty
        // result, and its code appears only in the log.
        skusLiveData.postValue(skuDetailsList ?: arrayListOf())
    }

    private fun handlePurchase(purchase: Purchase) {
        dump("$INAPP_LOG Successful Purchase: $purchase")
        // The current time is added as an ISO date string. When make returns null, nothing is
        // stored.
        val wrap = PCTokenWrap.make(
            purchase.purchaseToken,
            purchase.orderId,
            purchase.packageName,
            purchase.purchaseTime,
            purchase.purchaseState,
            purchase.quantity,
            purchase.isAutoRenewing,
            purchase.isAcknowledged,
            DateHelper.getISODateString(Date()),
        )
        wrap?.let {
            PCTokenRepository.update(it)
        }
    }

    /**
     * Codes 100 to 103 share inAppStateLiveData with the library's response codes.
     */
    companion object {

        /**
         * Billing client is idle
         */
        const val IDLE = 100

        /**
         * Billing manager started payment process. And it is in progress
         */
        const val IN_PROGRESS = 101

        /**
         * No SKU's found with given SKU id
         */
        const val NO_SKUS = 102

        /**
         * Billing manager successfully connected with Google play
         */
        const val CONNECTION_CONNECTED = 103

        /**
         * Google billing library return currency value in micro units.
         * We need to divide it by IAP_CURRENCY_MACRO_FACTOR to get correct currency value
         */
        const val IAP_CURRENCY_MACRO_FACTOR = 1E6

        /**
         * Prefix for this class's dump log lines.
         */
        const val INAPP_LOG = "inapp_billing"
    }
}
