/*
 * Base activity that owns the PlanPurchaseViewModel, which its fragments reach through
 * sharedViewModel. In onCreate it starts in-app billing with this activity. It then maps the view
 * model's pre-pay check, loading and toast LiveData onto subclass hooks and UI helpers.
 */
package com.seltafen.fitness.modules.purchase.view

import android.os.Bundle
import com.seltafen.fitness.modules.purchase.viewmodel.PlanPurchaseViewModel
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeActivity
import com.seltafen.repository.model.payment.PaymentPrePayCheckResponse
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractPlanPurchaseActivity : BaseScopeActivity<PlanPurchaseViewModel>() {

    override val viewModel: PlanPurchaseViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Billing is initialised before any observer is attached, so it starts on every creation
        // of the activity.
        viewModel.initInAppBilling(this)
        viewModel.prePayCheckResponse.observe(this, EventObserver {
            // The pair carries the check state and, possibly null, the cell it concerns.
            onPrePayCheckResponse(it)
        })
        viewModel.showLoadingLiveData.observe(this) { show ->
            showLoading(show == true)
        }
        viewModel.showToastLiveData.observe(this) { show ->
            showShortToast(show)
        }
    }

    abstract fun onPrePayCheckResponse(dataState: Pair<DataState<PaymentPrePayCheckResponse>, Cell?>)

    abstract fun showErrorDialog(errorMessage: String)
}
