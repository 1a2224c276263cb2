/*
 * Base fragment for a plan list screen, sharing the host activity's PlanPurchaseViewModel. During
 * view initialization it asks that view model to load packs and the active payment gateway. It
 * then observes the pack state and forwards the cells or error message to subclass hooks.
 */
package com.seltafen.fitness.modules.purchase.view

import android.view.View
import com.seltafen.fitness.modules.purchase.viewmodel.PlanPurchaseViewModel
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

abstract class AbstractPlanListFragment : BaseFragment<PlanPurchaseViewModel>() {
    override val viewModel: PlanPurchaseViewModel by sharedViewModel()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // Loading is started before the observers are attached, in this fixed order.
        viewModel.getPackLiveData()
        viewModel.getActivePaymentGateway()
        setupViewModelObserver()
    }

    private fun setupViewModelObserver() {
        viewModel.trainerLiveData().observe(viewLifecycleOwner) {
            // Empty observer; only keeps the trainer data active
        }
        viewModel.packLiveData.observe(viewLifecycleOwner) { state ->
            if (state is DataState.Success) {
                onPackResponse(state.data)
            } else if (state is DataState.Failure) {
                // States other than Success and Failure are ignored.
                showErrorDialog(state.errorMessage)
            }
        }
    }

    abstract fun onPackResponse(data: List<Cell>)

    /**
     * The message may be null here, unlike in the detail fragment's hook.
     */
    abstract fun showErrorDialog(errorMessage: String?)
}
