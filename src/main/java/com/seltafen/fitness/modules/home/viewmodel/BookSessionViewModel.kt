/*
 * Drives the video-call booking screen. It builds the list of bookable weeks from the plan start
 * date and the trainer's published-until window, and it formats the date range shown for each
 * week. It also books, reschedules and cancels sessions through VideoCallRepository. Each network
 * action posts a loader show event, runs the request in the view model's coroutine scope through
 * safeRequest, then posts a loader hide and a one-shot Event holding a DataState to that action's
 * own LiveData. getWeekData and getWeekTitleString both offset by getCurrentWeekIndex, so position
 * 0 in the posted week list and title index 0 both mean the current week.
 */
package com.seltafen.fitness.modules.home.viewmodel

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.seltafen.fitness.modules.home.cell.BookSessionTimeCell
import com.seltafen.fitness.modules.home.cell.BookSessionWeekCell
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.extension.CalendarExtension
import com.seltafen.fitness.support.extension.CalendarExtension.addField
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.toFailureDataState
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.api.repository.VideoCallRepository
import com.seltafen.repository.components.BookingWrap
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.model.videocall.BookVideoCallRequest
import com.seltafen.repository.model.videocall.BookVideoCallResponse
import com.seltafen.repository.model.videocall.CancelVideoCallRequest
import com.seltafen.repository.model.videocall.CancelVideoCallResponse
import com.seltafen.repository.model.videocall.RescheduleVideoCallRequest
import com.seltafen.repository.model.videocall.RescheduleVideoCallResponse
import com.seltafen.repository.prefs.AppPreference
import com.squareup.moshi.Moshi

import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeoutException

import kotlin.math.ceil

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

import retrofit2.Response

import timber.log.Timber

/**
 * Holds the app preferences for the trainer id sent with every request, and the repository whose
 * Deferred calls are awaited in safeRequest.
 */
class BookSessionViewModel(
    val app: Application, val appPreference: AppPreference,
    private val videoCallRepository: VideoCallRepository
) :
    BaseScopeViewModel(app) {

    var mSelectedSession: BookSessionTimeCell? = null

    /**
     * Each list is wrapped in an Event so an observer handles a given posting only once.
     */
    private val _mWeekDataList = MutableLiveData<Event<List<BookSessionWeekCell>>>()
    val mWeekDataList: LiveData<Event<List<BookSessionWeekCell>>>
        get() = _mWeekDataList


    /**
     * Fixed once at construction in yyyyMMdd form, from the active plan's start date or else
     * today. Later plan changes do not move the weeks or titles computed from it.
     */
    val mStartDate: String? = PlanRepository.activePlan?.plan?.startDate
        ?: DateHelper.parseDate(Date(), "yyyyMMdd")


    var mCancellationBooking: BookingWrap? = null

    /**
     * Set to (true, true) just before each request and to (false, false) when it finishes, whether
     * it succeeded or failed.
     */
    val loader = MutableLiveData<Event<Pair<Boolean, Boolean>>>()


    /**
     * WEEKLY CELL DATA IMPLEMENTATION
     */
    fun getWeeklySessionData() {
        // postValue lets this be called from a background thread as well as the main one.
        _mWeekDataList.postValue(Event(getWeekData()))
    }

    /**
     * Produces one cell per seven-day block counted from the plan start. The count is capped both
     * by the plan length and by how far ahead the trainer publishes slots. Blocks before the
     * current week are then dropped. When mStartDate is null, the list is empty.
     */
    private fun getWeekData(): List<BookSessionWeekCell> {
        val list = arrayListOf<BookSessionWeekCell>()
        mStartDate?.let { startDateString ->
            val startDate = DateHelper.getDate(startDateString, "yyyyMMdd")
            val planStartDate = Calendar.getInstance()
            planStartDate.time = startDate
            // A plan duration of 30 days gives ceil(30 / 7.0) = 5 weeks. With no preferred
            // duration, the count is 1.
            val numOfWeeks =
                ceil(
                    (PlanRepository.getPreferredPlanDuration()?.div(7.0)
                        ?: 1.0)
                ).toInt()
            // Weeks needed to reach today plus published_till (default 14). If getDaysDifference
            // yields 10, that is ceil((10 + 14) / 7.0) = 4.
            val slotsEndDate =
                ceil((DateHelper.getDaysDifference(
                    DateHelper.parseDate(Date(), "yyyyMMdd"),
                    DateHelper.parseDate(
                        planStartDate.time,
                        "yyyyMMdd"
                    ), "yyyyMMdd"
                ) +
                        (TrainerRepository.getTrainer()?.trainer?.videoSchedulingConf?.published_till
                            ?: 14)
                        ).div(7.0)).toInt()
            // Takes the smaller of the two counts. With the numbers above, min(5, 4) = 4 weeks.
            val numWeeks = if (numOfWeeks >= slotsEndDate) slotsEndDate else numOfWeeks
            // Last day with published slots, counted from today rather than from the plan start.
            val planEndCal = Calendar.getInstance()
            planEndCal.addField(
                Calendar.DATE,
                TrainerRepository.getTrainer()?.trainer?.videoSchedulingConf?.published_till ?: 14
            )
            // A count of zero or less makes this range empty, so no cells are added.
            for (i in 0..numWeeks - 1) {
                val weekStartCal = Calendar.getInstance()
                weekStartCal.time = planStartDate.time
                // Week i starts at plan start + 7i days. Its end below is plan start + 7i + 7, the
                // day after the week's seventh day.
                weekStartCal.addField(Calendar.DATE, i * 7)
                val endCal = Calendar.getInstance()
                endCal.time = planStartDate.time
                endCal.addField(Calendar.DATE, (i * 7) + 7)
                list.add(
                    BookSessionWeekCell(
                        i.toString(),
                        DateHelper.parseDate(weekStartCal.time, "yyyyMMdd") ?: "",
                        if (endCal.after(planEndCal)) DateHelper.parseDate(planEndCal.time, "yyyyMMdd") else null
                    )
                )
            }
        }
        // coerceAtMost keeps subList in range. A current index of 5 on a 4-item list yields
        // subList(4, 4), which is empty and does not throw.
        return list.subList(getCurrentWeekIndex().coerceAtMost(list.size), list.size)
    }

    /**
     * Builds an inclusive label "dd MMM - dd MMM yyyy" for a yyyyMMdd start. A duration of 7 spans
     * the start day plus 6 more days.
     */
    private fun getDateRange(startDate: String, duration: Int): String {
        val calendar = Calendar.getInstance()
        calendar.time = DateHelper.getDate(
            startDate,
            "yyyyMMdd"
        )
        val startDateFormatted = DateHelper.parseDate(calendar.time, "dd MMM")
        calendar.add(Calendar.DATE, duration - 1)
        val endDate = DateHelper.parseDate(calendar.time, "dd MMM yyyy")
        return buildString {
            append(startDateFormatted)
            append(" - ")
            append(endDate)
        }
    }

    /**
     * index is relative to the current week, matching positions in the list from getWeekData. With
     * current week index 2 and index 1, the range starts 21 days after the plan start. If
     * mStartDate is null, the range starts today.
     */
    fun getWeekTitleString(index: Int): String {
        val startDate = Calendar.getInstance()
        val currentDate = Calendar.getInstance()
        mStartDate?.let { startDateString ->
            startDate.time = DateHelper.getDate(
                startDateString,
                "yyyyMMdd"
            )
            currentDate.time = startDate.time
            // Both offsets are plain day additions, so their order does not change the result.
            currentDate.addField(Calendar.DAY_OF_MONTH, getCurrentWeekIndex() * 7)
            currentDate.addField(Calendar.DAY_OF_MONTH, index * 7)
        }
        return getDateRange(
            startDate = DateHelper.format(
                "yyyyMMdd",
                currentDate.time
            ), 7
        )
    }

    /**
     * Whole weeks between today and the plan start, using Int division. A difference of 13 days
     * gives 1. If mStartDate is null, both calendars hold now, so the result is 0.
     */
    private fun getCurrentWeekIndex(): Int {
        val startDate = Calendar.getInstance()
        val currentDate = Calendar.getInstance()
        mStartDate?.let {
            startDate.time = DateHelper.getDate(
                mStartDate,
                "yyyyMMdd"
            )
        }
        val calculatedIndex = DateHelper.getDaysDifference(
            DateHelper.parseDate(currentDate.time, "yyyyMMdd"),
            DateHelper.parseDate(startDate.time, "yyyyMMdd"),
            "yyyyMMdd"
        ).div(
            7
        )
        // Results below zero are clamped to 0, so weeks are never counted from before the first
        // one.
        return if (calculatedIndex < 0) 0 else calculatedIndex
    }

    /*
    Awaits the request and maps the response, or the thrown error, to a Result
     */
    private suspend fun <T> safeRequest(deferred: Deferred<Response<T>>): Result<T> {
        // Any exception from await or from the parsing below ends in the outer catch and becomes a
        // Failure.
        return try {
            val response = deferred.await()
            if (response.isSuccessful) {
                Result.Success(response.body(), response.code())
            } else {
                // The error body is read once and then tried against three error formats in turn.
                val errorString = response.errorBody()?.source()?.readUtf8()
                Timber.e(errorString)
                val moshi = Moshi.Builder().build()
                val defaultErrorAdapter = moshi.adapter(DefaultErrorResponse::class.java)
                // Each parse is wrapped on its own, so a body that does not fit one format just
                // leaves that message null.
                val defaultMessage = try {
                    defaultErrorAdapter.fromJson(errorString)?.message
                } catch (e: Exception) {
                    null
                }
                val dynamicErrorAdapter = moshi.adapter(DynamicErrorResponse::class.java)
                val dynamicMessage = try {
                    // The !! turns a null parse into an exception, and so into null here. For
                    // errors {"a":["x","y"],"b":["z"]}, this yields "x, y, z".
                    dynamicErrorAdapter.fromJson(errorString)!!.errors.values.flatten().joinToString(", ")
                } catch (e: Exception) {
                    null
                }
                val jsonApiErrorAdapter = moshi.adapter(JsonApiErrorResponse::class.java)
                val jsonApiError = try {
                    jsonApiErrorAdapter.fromJson(errorString)
                } catch (e: Exception) {
                    null
                }
                val errorList = jsonApiError?.errorList
                // JSON:API errors take precedence. Each is keyed by its source parameter, or ""
                // when there is none. associate keeps the last detail when two errors share a key.
                if (errorList != null) {
                    Result.Failure(RequestException(response.code(), errorList.associate { error ->
                        (error.source?.parameter ?: "") to error.detail.capitalize()
                    }))
                } else {
                    // Otherwise, a single "" entry carries the default message, then the dynamic
                    // one, then "".
                    Result.Failure(
                        RequestException(
                            response.code(),
                            mapOf("" to (defaultMessage ?: dynamicMessage ?: ""))
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Connectivity problems are expected and not logged
            if (!(e is UnknownHostException || e is SocketException || e is SocketTimeoutException ||
                        e is TimeoutException || e is ConnectException)
            ) {
                Timber.tag("Network Request").e(e)
            }
            // Every caught exception becomes a Failure. The condition above only decides whether
            // it is logged.
            Result.Failure(e)
        }
    }


    /*
    BOOK SESSION CALL
     */
    private val _bookCallResponse: MutableLiveData<Event<DataState<BookVideoCallResponse>>> by lazy {
        MutableLiveData<Event<DataState<BookVideoCallResponse>>>()
    }
    /**
     * Exposes the same instance as the private backing field, read-only.
     */
    val mBookCallResponse: LiveData<Event<DataState<BookVideoCallResponse>>> by lazy { _bookCallResponse }

    fun bookSession(token: String, cell: BookSessionTimeCell) {
        // Posted before launch, so the loader is shown before the request starts.
        loader.postValue(Event(Pair(true, true)))
        launch {
            when (val response =
                safeRequest(
                    videoCallRepository.bookVideoCallSessionAsync(
                        token,
                        BookVideoCallRequest(
                            trainerID = appPreference.trainerId,
                            eventDate = CalendarExtension.toISODateString(cell.date)
                        )
                    )
                )) {
                is Result.Success -> {
                    loader.postValue(Event(Pair(false, false)))
                    // When the success body is null, the LiveData receives null instead of an
                    // Event.
                    _bookCallResponse.postValue(response.body?.let {
                        Event(DataState.Success(it))
                    })
                }
                is Result.Failure -> {
                    loader.postValue(Event(Pair(false, false)))
                    _bookCallResponse.postValue(Event(response.toFailureDataState()))
                }
            }
        }
    }

    /*
    RESCHEDULE CALL SESSION
     */
    private val _rescheduleCallResponse: MutableLiveData<Event<DataState<RescheduleVideoCallResponse>>> by lazy {
        MutableLiveData<Event<DataState<RescheduleVideoCallResponse>>>()
    }
    val mRescheduleCallResponse: LiveData<Event<DataState<RescheduleVideoCallResponse>>> by lazy { _rescheduleCallResponse }

    fun rescheduleSession(
        token: String,
        cell: BookSessionTimeCell,
        cancellationBooking: BookingWrap
    ) {
        loader.postValue(Event(Pair(true, true)))

        val selectedDate = Calendar.getInstance()
        // The existing booking's time becomes eventDate, identifying the session being moved.
        selectedDate.time = cancellationBooking.booking.time?.toDate()
        launch {
            when (val response = safeRequest(
                videoCallRepository.rescheduleBookingAsync(
                    token,
                    RescheduleVideoCallRequest(
                        trainerId = appPreference.trainerId,
                        eventId = cancellationBooking.id,
                        eventDate = CalendarExtension.toISODateString(selectedDate),
                        onRescheduledDate = CalendarExtension.toISODateString(cell.date)
                    )
                )
            )) {
                is Result.Success -> {
                    loader.postValue(Event(Pair(false, false)))
                    // As with booking, a null body posts null rather than an Event.
                    _rescheduleCallResponse.postValue(response.body?.let {
                        Event(
                            DataState.Success(
                                it
                            )
                        )
                    })
                }
                is Result.Failure -> {
                    loader.postValue(Event(Pair(false, false)))
                    _rescheduleCallResponse.postValue(Event(response.toFailureDataState()))
                }
            }
        }
    }

    /*
    CANCEL VIDEO CALL
     */
    private val _cancelCallResponse: MutableLiveData<Event<DataState<CancelVideoCallResponse>>> by lazy {
        MutableLiveData<Event<DataState<CancelVideoCallResponse>>>()
    }
    val mCancelCallResponse: LiveData<Event<DataState<CancelVideoCallResponse>>> by lazy { _cancelCallResponse }

    fun cancelSession(
        token: String,
        booking: BookingWrap
    ) {
        loader.postValue(Event(Pair(true, true)))

        val selectedDate = Calendar.getInstance()
        // The booking's own time is sent as eventDate, together with its id, to identify the
        // session to cancel.
        selectedDate.time = booking.booking.time?.toDate()
        launch {
            when (val response =
                safeRequest(
                    videoCallRepository.cancelBookingAsync(
                        token,
                        CancelVideoCallRequest(
                            trainerId = appPreference.trainerId,
                            eventId = booking.id,
                            eventDate = CalendarExtension.toISODateString(selectedDate)
                        )
                    )
                )) {
                is Result.Success -> {
                    loader.postValue(Event(Pair(false, false)))
                    // A null success body posts null rather than an Event, as in the other two
                    // actions.
                    _cancelCallResponse.postValue(response.body?.let {
                        Event(
                            DataState.Success(
                                it
                            )
                        )
                    })
                }
                is Result.Failure -> {
                    loader.postValue(Event(Pair(false, false)))
                    _cancelCallResponse.postValue(Event(response.toFailureDataState()))
                }
            }
        }
    }


}
