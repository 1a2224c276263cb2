/*
 * Base fragment for a plan detail screen. Once preparation finishes, it reads the pack path
 * argument and asks its own PlanDetailViewModel to load that pack, passing the deep-link flag from
 * the activity-scoped PlanPurchaseViewModel. It then observes the resulting cell list and hands
 * each success or failure to subclass hooks.
 */
package com.seltafen.fitness.modules.purchase.view

import android.view.View
import com.seltafen.fitness.modules.purchase.viewmodel.PlanDetailViewModel
import com.seltafen.fitness.modules.purchase.viewmodel.PlanPurchaseViewModel
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractPlanDetailFragment : BaseFragment<PlanDetailViewModel>() {
    override val viewModel: PlanDetailViewModel by viewModel()

    val planPurchaseViewModel: PlanPurchaseViewModel by sharedViewModel()

    override fun onPreparationFinished(view: View) {
        super.onPreparationFinished(view)
        // The argument is read before the observer is attached. A fragment created without
        // PACK_DETAILS_PATH throws IllegalArgumentException here.
        readArguments()
        setupViewModelObserver()
    }

    private fun readArguments() {
        arguments?.getString(
            PACK_DETAILS_PATH
        )?.let {
            // The deep-link flag changes which price options the view model keeps.
            viewModel.getPackDetails(it, planPurchaseViewModel.isFromDeepLink)
        } ?: kotlin.run {
            throw IllegalArgumentException("pack_remote_url should not be null")
        }
    }

    private fun setupViewModelObserver() {
        viewModel.packDetailsCell.observe(viewLifecycleOwner) { state ->
            if (state is DataState.Success) {
                // A fresh mutable copy is passed, so a subclass can edit it without changing the
                // list held in the LiveData.
                onPackResponse(state.data.toMutableList())
            } else if (state is DataState.Failure) {
                // Any state other than Success or Failure is ignored here.
                showErrorDialog((state).errorMessage)
            }
        }
    }

    abstract fun onPackResponse(data: MutableList<Cell>)

    abstract fun showErrorDialog(errorMessage: String)

    companion object {
        const val PACK_DETAILS_PATH = "pack_remote_url"
    }
}
