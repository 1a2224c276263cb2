/*
 * Base for order-history screens. When preparation finishes, it asks the view model for the orders
 * and observes the result for as long as the view lives. A successful result reaches the subclass
 * sorted newest first. A failure hands the subclass an empty list and then asks it to show an
 * error. Any other state is ignored.
 */
package com.seltafen.fitness.modules.profile.view.userprofilefragments

import android.view.View
import com.seltafen.fitness.modules.profile.viewmodel.OrderHistoryViewModel
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.extension.convertISOZoneDate
import com.seltafen.repository.components.OrderWrap
import org.koin.androidx.viewmodel.ext.android.viewModel

abstract class AbstractOrderHistoryFragment : BaseFragment<OrderHistoryViewModel>() {
    override val viewModel: OrderHistoryViewModel by viewModel()

    override fun onPreparationFinished(view: View) {
        super.onPreparationFinished(view = view)
        setupViewModelObserver()
    }

    private fun setupViewModelObserver() {
        viewModel.getOrderHistory()
        viewModel.orderHistoryLiveData.observe(viewLifecycleOwner, { dataState ->
            if (dataState is DataState.Success) {
                // Orders with a null date get a null key, which counts as smallest, so they sort
                // to the end. A null data list is passed on as null.
                onOrderHistoryResponse(dataState.data?.sortedByDescending { it.order.date?.convertISOZoneDate() })
            } else if (dataState is DataState.Failure) {
                // The list is cleared before the dialog so that the screen shows no orders behind
                // the error.
                onOrderHistoryResponse(listOf())
                showErrorDialog()
            }
        })
    }

    abstract fun onOrderHistoryResponse(data: List<OrderWrap>?)

    abstract fun showErrorDialog()
}
