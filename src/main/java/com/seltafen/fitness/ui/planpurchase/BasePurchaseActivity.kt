/*
 * Drives the plan purchase flow for its subclasses and shows the result to the user. onCreate
 * subscribes to the view model's loader, billing result and SKU LiveData. A pre-pay check response
 * is passed to verifyPrePayCheckResponse, which starts in-app billing, opens the web checkout or
 * explains in a dialog why the purchase can't go ahead. Web checkout results come back through
 * onActivityResult, are logged to analytics and end in a success or failure dialog. A successful
 * purchase, in-app or web, leads back to HomeActivity from the success dialog.
 */
package com.seltafen.fitness.ui.planpurchase

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import com.seltafen.fitness.modules.analytics.FacebookAnalytics
import com.seltafen.fitness.modules.analytics.FacebookEvent
import com.seltafen.fitness.modules.analytics.FacebookEventParam
import com.seltafen.fitness.modules.purchase.view.AbstractPlanPurchaseActivity
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.fitness.utils.startCompletePurchaseActivityForResult
import com.seltafen.repository.hubspot.HubSpotManager
import com.seltafen.repository.model.payment.PaymentPrePayCheckResponse
import com.seltafen.repository.model.payment.PrePayStatus
import com.seltafen.repository.util.AnalyticsUtils

/**
 * Subclasses inherit viewModel and the billing plumbing from AbstractPlanPurchaseActivity; this
 * class adds observers, result routing and dialogs.
 */
abstract class BasePurchaseActivity : AbstractPlanPurchaseActivity(), FragmentNavigation {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setViewModelObserver()
    }

    /**
     * Runs after super.onCreate so the inherited viewModel is ready before observers attach; each
     * observer is bound to this activity's lifecycle.
     */
    private fun setViewModelObserver() {
        viewModel.loader.observe(this, EventObserver { progress -> showLoading(progress) })

        // The pair holds a success flag and a message; an empty message means there is nothing to
        // report, so no dialog is shown.
        viewModel.inAppBillingObserver()?.observe(this, Observer {
            //observe success/failure
            if (it.second.isNotEmpty()) {
                if (it.first) {
                    val msg = getString(R.string.plan_purchase_payment_completed)
                    showPaymentSuccessDialog(msg)
                } else {
                    showPopUp(getString(R.string.alert), it.second)
                }
            }
        })

        // Observing keeps the SKU LiveData active while this activity lives, even though its
        // values are ignored.
        viewModel.skuDetailsLiveData()?.observe(this, Observer {
            // sku details need no handling here
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 4 with RESULT_OK is handled; a cancelled checkout or another request
        // code is ignored.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            // Missing data or extras fall back to false and an empty string, which leads to a
            // failure dialog with an empty message.
            val isPaymentComplete = data?.getBooleanExtra("pay_status", false) ?: false
            val paymentCompletionMessage = data?.getStringExtra("pay_mssg") ?: ""
            onWebPaymentComplete(isPaymentComplete, paymentCompletionMessage)
        }
    }

    private fun onWebPaymentComplete(paymentStatus: Boolean, paymentCompletionMessage: String) {
        if (paymentStatus) {
            // The analytics events read planOptionCell, so they are sent only once plan options
            // are initialized; the HubSpot event and the dialog are shown either way.
            if (viewModel.isPlanOptionsInitialized()) {
                AnalyticsUtils.logEvent("plan_purchase_completed", hashMapOf(
                        "source" to "app",
                        "plan_id" to viewModel.planOptionCell.packWrap.id,
                        "pricing_option_id" to viewModel.planOptionCell.planOption.id(),
                        "pricing_option_type" to viewModel.planOptionCell.planOption.mode(),
                        "gateway" to (viewModel.paymentGateway?.displayValue ?: "")))

                // Prefers the store SKU's currency, then the plan option's own currency, then an
                // empty string; for example, with no SKU detail and a plan currency of "INR",
                // "INR" is sent.
                val currency = viewModel.planOptionCell.skuDetail?.priceCurrencyCode
                        ?: viewModel.planOptionCell.planOption.currency() ?: ""
                // The value is the SKU's formatted price string when a SKU detail exists,
                // otherwise the plan's selling price turned into a string.
                val value = viewModel.planOptionCell.skuDetail?.price
                        ?: viewModel.planOptionCell.planOption.sellingPrice().toString()
                FacebookAnalytics.log(FacebookEvent.Subscribe, mapOf(Pair(FacebookEventParam.Value, value), Pair(FacebookEventParam.Currency, currency)))
            }
            HubSpotManager.logHubSpotEvent("client_plan_purchase_completed")
            showPaymentSuccessDialog(paymentCompletionMessage)
        } else {
            if (viewModel.isPlanOptionsInitialized()) {
                AnalyticsUtils.logEvent("plan_purchase_error", hashMapOf("source" to "app",
                        "plan_id" to viewModel.planOptionCell.packWrap.id,
                        "pricing_option_id" to viewModel.planOptionCell.planOption.id(),
                        "pricing_option_type" to viewModel.planOptionCell.planOption.mode(),
                        "gateway" to (viewModel.paymentGateway?.displayValue ?: "")))
            }
            showPaymentFailureDialog(paymentCompletionMessage)
        }
    }

    /**
     * Only the DataState part of the pair is used; the Cell is ignored, and any other DataState
     * type does nothing.
     */
    override fun onPrePayCheckResponse(dataState: Pair<DataState<PaymentPrePayCheckResponse>, Cell?>) {
        when (val response = dataState.first) {
            is DataState.Success -> verifyPrePayCheckResponse(response.data)
            is DataState.Failure -> showErrorDialog(response.errorMessage)
        }
    }

    override fun showErrorDialog(errorMessage: String) {
        DialogPopup.setTitle(getString(R.string.alert)).setMessage(errorMessage).isCancellable(false)
                .setPositiveButtonText(getString(R.string.okay), {})
                .show(supportFragmentManager)
    }

    private fun showPopUp(title: String, msg: String) {
        DialogPopup.setTitle(title).setMessage(msg).isCancellable(false)
                .setPositiveButtonText(getString(R.string.okay), {})
                .show(supportFragmentManager)
    }

    /**
     * The server's code selects one branch; a code that matches no PrePayStatus value does nothing
     * and shows no feedback.
     */
    fun verifyPrePayCheckResponse(data: PaymentPrePayCheckResponse) {
        val status = data.code
        when {
            status == PrePayStatus.OK.value -> {
                HubSpotManager.logHubSpotEvent("client_plan_purchase_started")
                // In-app purchase options go through the billing flow, whose result arrives via
                // inAppBillingObserver; other options open the web checkout and return through
                // onActivityResult.
                if (viewModel.isIAPOption()) {
                    viewModel.launchPurchaseFlow()
                } else {
                    // A missing link is passed on as an empty string rather than stopping the
                    // flow.
                    startCompletePurchaseActivityForResult(data.link
                            ?: "")
                }
            }

            // SUBSCRIPTION and CONFLICT show the same message and give no way to proceed.
            status == PrePayStatus.SUBSCRIPTION.value -> {
                showPrePayOkayDialog(message = getString(R.string.activePlanCannotPurchase))
            }

            status == PrePayStatus.EXTEND.value -> {
                // A server-supplied message takes precedence over the local default text.
                val message = data.message ?: getString(R.string.extendPlan)
                // If data.link is null, Proceed only closes the dialog.
                showPrePayProceedDialog(data.link, message)
            }

            status == PrePayStatus.CONFLICT.value -> {
                showPrePayOkayDialog(message = getString(R.string.activePlanCannotPurchase))
            }

            status == PrePayStatus.ABORT.value -> {
                val message = data.message ?: getString(R.string.customPlanCannotPurchase)
                showPrePayOkayDialog(message = message)
            }
        }
    }

    /**
     * With no webLink the OK button only dismisses the dialog; with a link it opens the web
     * checkout.
     */
    private fun showPrePayOkayDialog(webLink: String? = null, message: String) {
        DialogPopup.setTitle(getString(R.string.alert)).setMessage(message).isCancellable(false)
                .setPositiveButtonText(getString(R.string.okay), {
                    webLink?.let { startCompletePurchaseActivityForResult(it) }
                })
                .show(supportFragmentManager)
    }

    private fun showPrePayProceedDialog(webLink: String? = null, message: String) {
        DialogPopup.setTitle(getString(R.string.alert))
                .setMessage(message)
                .isCancellable(false)
                .setPositiveButtonText(getString(R.string.proceed), {
                    webLink?.let { startCompletePurchaseActivityForResult(it) }
                })
                .setNegativeButtonText(getString(R.string.cancel))
                .show(supportFragmentManager)
    }

    /**
     * Used for both in-app and web success; the in-app path always passes the local completion
     * message.
     */
    private fun showPaymentSuccessDialog(message: String) {
        DialogPopup.setTitle(getString(R.string.paymentSuccessfulTitle))
                .setMessage(message)
                .isCancellable()
                .setPositiveButtonText(getString(R.string.okay), {
                    // CLEAR_TOP with the program_selector extra returns to an existing
                    // HomeActivity in the back stack if there is one; finish is skipped when this
                    // activity is itself a HomeActivity.
                    val intent = Intent(this, HomeActivity::class.java)
                    intent.putExtra("program_selector", true)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    if (this !is HomeActivity) finish()
                })
                .show(supportFragmentManager)
    }

    /**
     * Unlike the success dialog, OK only dismisses, so the user stays on the purchase screen to
     * try again.
     */
    private fun showPaymentFailureDialog(message: String) {
        DialogPopup.setTitle(getString(R.string.paymentIncompleteTitle))
                .setMessage(message)
                .isCancellable()
                .setPositiveButtonText(getString(R.string.okay), {})
                .show(supportFragmentManager)
    }


}
