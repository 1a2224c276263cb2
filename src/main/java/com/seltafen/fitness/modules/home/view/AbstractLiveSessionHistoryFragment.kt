package com.seltafen.fitness.modules.home.view

import android.view.View
import com.seltafen.fitness.modules.home.viewmodel.LiveSessionHistoryViewModel
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Base for the list of past bookings; subclasses render the cells or the error.
 */
abstract class AbstractLiveSessionHistoryFragment : BaseFragment<LiveSessionHistoryViewModel>() {

    override val viewModel: LiveSessionHistoryViewModel by viewModel()

    override fun onPreparationFinished(view: View) {
        super.onPreparationFinished(view)
        viewModel.bookingLiveData.observe(viewLifecycleOwner) {
            when (it) {
                is DataState.Success -> onBookingResponse(it.data)
                is DataState.Failure -> onError(it.errorMessage)
            }
        }
        viewModel.getBookingHistory()
    }

    abstract fun onError(errorMessage: String)

    abstract fun onBookingResponse(data: List<Cell>)
}
