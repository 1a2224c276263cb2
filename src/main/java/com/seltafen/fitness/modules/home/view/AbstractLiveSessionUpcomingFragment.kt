package com.seltafen.fitness.modules.home.view

import android.view.View
import com.seltafen.fitness.modules.home.viewmodel.BookSessionViewModel
import com.seltafen.fitness.modules.home.viewmodel.LiveSessionUpcomingViewModel
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.repository.components.BookingWrap
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Base for the upcoming booking screen: delivers the booking, and the result of cancelling it.
 * Booking updates are held back while a cancellation is in flight.
 */
abstract class AbstractLiveSessionUpcomingFragment : BaseFragment<LiveSessionUpcomingViewModel>() {

    override val viewModel: LiveSessionUpcomingViewModel by viewModel()

    private val sharedBookViewModel: BookSessionViewModel by sharedViewModel()

    private var isCancellingBooking = false

    fun getBookViewModel(): BookSessionViewModel = sharedBookViewModel

    fun setCancellingBooking(isCancelling: Boolean) {
        isCancellingBooking = isCancelling
    }

    override fun onPreparationFinished(view: View) {
        super.onPreparationFinished(view)
        sharedBookViewModel.loader.observe(viewLifecycleOwner, EventObserver {
            showLoading(it.first)
        })
        sharedBookViewModel.mCancelCallResponse.observe(viewLifecycleOwner, EventObserver {
            if (it is DataState.Success && it.data.success) {
                onBookingCancelled(it.data.message)
            } else {
                setCancellingBooking(false)
                onError(if (it is DataState.Success) it.data.message else (it as DataState.Failure).errorMessage)
            }
        })
        viewModel.bookingLiveData.observe(viewLifecycleOwner) {
            if (isCancellingBooking) return@observe
            when (it) {
                is DataState.Success -> it.data?.let { booking -> onBookingResponse(booking) }
                is DataState.Failure -> onError(it.errorMessage)
            }
        }
        viewModel.getBookingHistory()
    }

    abstract fun onError(errorMessage: String)

    abstract fun onBookingResponse(data: BookingWrap)

    abstract fun onBookingCancelled(message: String)
}
