/*
 * Turns a week of video-call availability into day cells of bookable time slots for subclasses to
 * show. setupViewModelObservers wires the loader, fetches a Firebase ID token, then asks the view
 * model for the range between mWeekInfo's start and end dates. The answer comes back through
 * mCheckAvailabilityResponse and is grouped into seven days by checkAvailabilityResponse.
 * Subclasses get results, messages and loader state through the three abstract hooks.
 */
package com.seltafen.fitness.modules.home.view

import com.seltafen.fitness.modules.home.cell.BookSessionDayCell
import com.seltafen.fitness.modules.home.cell.BookSessionTimeCell
import com.seltafen.fitness.modules.home.cell.BookSessionWeekCell
import com.seltafen.fitness.modules.home.model.VideoCallBookingStatus
import com.seltafen.fitness.modules.home.viewmodel.BookSessionViewModel
import com.seltafen.fitness.modules.home.viewmodel.SessionAvailabilityViewModel
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.extension.CalendarExtension.addField
import com.seltafen.fitness.support.extension.CalendarExtension.isDateSame
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.repository.model.videocall.CheckAvailabilityResponse
import com.seltafen.repository.model.videocall.DayAvailability
import com.google.firebase.auth.FirebaseAuth
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Calendar
import java.util.Locale

abstract class AbstractSessionAvailabilityPagerFragment : BaseFragment<SessionAvailabilityViewModel>() {

    override val viewModel: SessionAvailabilityViewModel by viewModel()

    val bookSessionViewModel: BookSessionViewModel
            by sharedViewModel()

    /**
     * Week range for both the request and the grouping; as a lateinit it must be assigned before
     * the token callback runs, or reading it throws.
     */
    lateinit var mWeekInfo: BookSessionWeekCell

    fun setupViewModelObservers() {

        // The event's second flag picks the base showLoading or the subclass hook
        // shouldShowLoader; the first flag is passed on as visibility.
        viewModel.loader.observe(viewLifecycleOwner, EventObserver {
            if (it.second) {
                showLoading(it.first)
            } else {
                shouldShowLoader(it.first)
            }
        })

        // The token is fetched asynchronously without forcing a refresh; with no signed-in user or
        // a null token no request is sent.
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.addOnSuccessListener {
            val token = it.token
            if (token != null) {
                viewModel.getWeekAvailability(
                    token, mWeekInfo.startDate,
                    mWeekInfo.endDate, bookSessionViewModel.mCancellationBooking
                )
            }
        }

        viewModel.mCheckAvailabilityResponse.observe(
            viewLifecycleOwner,
            EventObserver { checkAvailabilityResponse(it) }
        )
    }

    private fun checkAvailabilityResponse(it: DataState<CheckAvailabilityResponse>) {
        viewModel.toggleLoading(true, false)
        when (it) {
            is DataState.Success -> {
                // An unsuccessful response only shows a generic retry message and builds no cells.
                if (!it.data.success) {
                    showMessage(getString(R.string.something_went_wrong_try_again))
                } else {
                    val finalCellList = ArrayList<BookSessionDayCell>()

                    val startCalendarDate = Calendar.getInstance()
                    // startDate must be in yyyyMMdd form; loop day i is this date plus i days, so
                    // i = 3 gives the fourth day.
                    startCalendarDate.time = DateHelper.getDate(mWeekInfo.startDate, "yyyyMMdd")

                    for (i in 0 until 7) {
                        // Date of week
                        val calendarDate = Calendar.getInstance()
                        calendarDate.time = startCalendarDate.time
                        calendarDate.addField(Calendar.DAY_OF_MONTH, i)

                        // Day result
                        val dayResultList =
                            it.data.data.filter {
                                // Entries are matched to a day by their start calendar only, so
                                // the end time plays no part in grouping.
                                val cal = Calendar.getInstance()
                                cal.time = it.availabilityDateCal.time
                                calendarDate.isDateSame(cal)
                            }

                        // Show available slots only
                        val availableSlotList = ArrayList<BookSessionTimeCell>()
                        dayResultList.forEach {
                            // Each kept slot becomes a time cell with its start, end and
                            // slot_duration and both trailing flags false.
                            if (isBookingAllowed(it)) {
                                availableSlotList.add(
                                    BookSessionTimeCell(
                                        it.availabilityDateCal,
                                        it.availabilityEndDateCal,
                                        it.slot_duration, false,
                                        false
                                    )
                                )
                            }
                        }

                        // Days with no bookable slot are left out, so the list may hold fewer than
                        // seven days or none; an empty list is still passed on.
                        if (availableSlotList.isNotEmpty()) {
                            val date = DateHelper.format("yyyyMMdd", calendarDate.time)
                            finalCellList.add(BookSessionDayCell(date, availableSlotList))
                        }
                    }

                    onSessionLoaded(finalCellList)
                }
            }
            is DataState.Failure -> {
                showMessage(it.errorMessage)
            }
        }

        // Hide the loading indicator
        viewModel.toggleLoading(false, true)
    }


    /**
     * Rejects slots whose start is already before now, then accepts only a status that,
     * lower-cased with Locale.ROOT, equals VideoCallBookingStatus.AVAILABLE.value.
     */
    private fun isBookingAllowed(it: DayAvailability): Boolean {
        val endCalendar = Calendar.getInstance()
        endCalendar.time = it.availabilityDateCal.time

        // Booking not allowed for previous dates
        if (endCalendar.before(Calendar.getInstance())) {
            return false
        }

        return it.status.lowercase(Locale.ROOT) == VideoCallBookingStatus.AVAILABLE.value
    }

    /**
     * Receives either the generic retry text or the failure's errorMessage, which may be null.
     */
    abstract fun showMessage(errorMessage: String?)

    abstract fun onSessionLoaded(sessions: List<BookSessionDayCell>)

    abstract fun shouldShowLoader(shouldShow: Boolean)
}
