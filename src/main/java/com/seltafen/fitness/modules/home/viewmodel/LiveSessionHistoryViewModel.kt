/*
 * Builds the list of past live-session cells from the current user's bookings held in
 * BookingRepository. getBookingHistory adds the repository's bookings LiveData as a source of a
 * MediatorLiveData. Each successful emission runs prepareList, which replaces bookingList, and
 * then posts that list as Success. A failed emission is posted through toFailureDataState. If
 * currentUserBookings is null, no source is attached and nothing is ever posted.
 */
package com.seltafen.fitness.modules.home.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.seltafen.fitness.modules.home.cell.LiveSessionBookingCell
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.BookingWrap
import com.seltafen.repository.core.BookingRepository
import com.seltafen.repository.data.BookingStatus
import java.util.Date

class LiveSessionHistoryViewModel(val app: Application) : BaseScopeViewModel(app) {
    val bookingLiveData: LiveData<DataState<List<Cell>>> by lazy { _bookingLiveData }

    private val _bookingLiveData by lazy { MediatorLiveData<DataState<List<Cell>>>() }

    private var bookingList: MutableList<LiveSessionBookingCell> = mutableListOf()

    fun getBookingHistory() {
        BookingRepository.currentUserBookings?.let {
            _bookingLiveData.addSource(
                it
            ) { resource: Resource<List<BookingWrap>> ->
                if (resource.isSuccessful()) {
                    prepareList(resource.data())
                    // postValue hands the value to the main thread later, and prepareList assigns
                    // a new list rather than changing the old one, so the posted list is the one
                    // just built.
                    _bookingLiveData.postValue(DataState.Success(bookingList))
                } else {
                    _bookingLiveData.postValue(toFailureDataState(resource.error()))
                }
            }
        }
    }

    private fun prepareList(data: List<BookingWrap>?) {
        // Past sessions only (or sessions without a time), newest first
        bookingList = data?.sortedByDescending { it.booking.time?.toDate() }?.filter {
            // A booking with a null time passes this filter, and one at or after the current
            // instant is dropped. In the descending sort, null times compare lowest, so those
            // bookings end up last.
            it.booking.time?.toDate()?.before(Date()) ?: true
        }?.map {
            var status = it.booking.status ?: ""
            // A past BOOKED session becomes COMPLETED only when both clientTime and trainerTime
            // are true; clientTime true with trainerTime false gives MISSED. A BOOKED booking with
            // a null time stays BOOKED.
            if (it.booking.status == BookingStatus.BOOKED.value) {
                status =
                    if (it.booking.time != null && it.booking.time?.toDate()?.before(Date()) == true) {
                        if (it.booking.clientTime && it.booking.trainerTime) BookingStatus.COMPLETED.value else BookingStatus.MISSED.value
                    } else BookingStatus.BOOKED.value
            }
            // A null time gives empty date strings through the ?: "" fallback, and a null duration
            // gives 0.
            LiveSessionBookingCell(
                DateHelper.parseDate(it.booking.time?.toDate(), "yyyy-MM-dd") ?: "",
                DateHelper.parseDate(it.booking.time?.toDate(), "EEE, hh:mm aaa") ?: "",
                it.booking.duration ?: 0,
                status
            )
        }?.toMutableList() ?: mutableListOf()
    }
}
