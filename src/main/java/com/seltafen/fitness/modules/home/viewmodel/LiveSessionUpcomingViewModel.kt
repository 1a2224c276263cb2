/*
 * Exposes one booking from the current user's bookings and refreshes it each time the repository's
 * bookings LiveData emits. On success, it posts the booking matching bookingId, or the
 * repository's latest upcoming booking when bookingId is null. Failures are posted through
 * toFailureDataState.
 */
package com.seltafen.fitness.modules.home.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.BookingWrap
import com.seltafen.repository.core.BookingRepository

class LiveSessionUpcomingViewModel(val app: Application) : BaseScopeViewModel(app) {
    var bookingId: String? = null

    val bookingLiveData: LiveData<DataState<BookingWrap?>> by lazy { _bookingLiveData }

    private val _bookingLiveData by lazy { MediatorLiveData<DataState<BookingWrap?>>() }

    fun getBookingHistory() {
        BookingRepository.currentUserBookings?.let {
            // The source is removed first, so repeated calls to getBookingHistory do not register
            // the same source twice.
            _bookingLiveData.removeSource(it)
            _bookingLiveData.addSource(it) { resource: Resource<List<BookingWrap>> ->
                if (resource.isSuccessful()) {
                    _bookingLiveData.postValue(
                        DataState.Success(
                            if (bookingId != null) BookingRepository.getBookingById(bookingId!!) else BookingRepository.latestUpcomingBooking
                        )
                    )
                } else {
                    _bookingLiveData.postValue(toFailureDataState(resource.error()))
                }
            }
        }
    }
}
