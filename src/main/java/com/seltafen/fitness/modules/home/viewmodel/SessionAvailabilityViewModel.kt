/*
 * Works out a date range for checking a trainer's video-call availability, requests it from the
 * video-call repository in a coroutine, and turns the HTTP response into a Result and then into an
 * Event-wrapped DataState on LiveData. The range comes from the week strings, the current time and
 * the trainer's booking lead time. The loader LiveData is set to showing before the request and
 * back to hidden once it ends, whatever the outcome. Error bodies are tried against three Moshi
 * error formats, and the JSON:API error list takes priority.
 */
package com.seltafen.fitness.modules.home.viewmodel

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.extension.CalendarExtension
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
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.model.videocall.CheckAvailabilityRequest
import com.seltafen.repository.model.videocall.CheckAvailabilityResponse
import com.seltafen.repository.prefs.AppPreference
import com.squareup.moshi.Moshi
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Calendar
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.launch
import timber.log.Timber

class SessionAvailabilityViewModel(
    val app: Application,
    val appPreference: AppPreference,
    private val videoCallRepository: VideoCallRepository,
) :
    BaseScopeViewModel(app) {

    /**
     * The first flag is whether to show the loader and the second is whether it is full screen,
     * matching the parameters of toggleLoading.
     */
    val loader = MutableLiveData<Event<Pair<Boolean, Boolean>>>()

    private val checkAvailabilityResponse by lazy { MutableLiveData<Event<DataState<CheckAvailabilityResponse>>>() }
    /**
     * This is a read-only view of the same object as checkAvailabilityResponse, so observers
     * cannot post to it.
     */
    val mCheckAvailabilityResponse: LiveData<Event<DataState<CheckAvailabilityResponse>>> by lazy {
        checkAvailabilityResponse
    }

    // When the range is today or contains the current moment, availability starts from now
    // plus the trainer's booking lead time in minutes; otherwise from the start of the first day.
    fun getWeekAvailability(
        token: String,
        weekStart: String,
        weekEnd: String?,
        cancellationBooking: BookingWrap?,
    ) {
        with(CalendarExtension) {
            // Only the day, month and year come from weekStart (parsed as yyyyMMdd), so the time
            // of day starts out as the current time until it is reset below.
            val calendarStart = Calendar.getInstance().copyFields(DateHelper.getDate(weekStart, "yyyyMMdd"), Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR)
            val calendarEnd: Calendar

            if (weekEnd != null) {
                calendarEnd = Calendar.getInstance().copyFields(DateHelper.getDate(weekEnd, "yyyyMMdd"), Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR)
            } else {
                // With no weekEnd, the range ends seven days after the start, so a start on the
                // 1st gives an end on the 8th.
                calendarEnd = Calendar.getInstance().copyFields(calendarStart, Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR)
                calendarEnd.addField(Calendar.DAY_OF_MONTH, 7)
            }

            if (DateHelper.isToday(calendarStart.timeInMillis) || (calendarStart.before(Calendar.getInstance()) && calendarEnd.after(Calendar.getInstance())))
                // When no trainer is loaded, or it has no booking lead time, 0 minutes is added
                // and the start is exactly now.
                calendarStart.time = Calendar.getInstance().addField(Calendar.MINUTE, TrainerRepository.trainer?.trainer?.videoSchedulingConf?.book_by ?: 0).time
            else {
                calendarStart.markDayStart()
            }
            // The end is always pushed to the end of its day, whichever start branch was taken.
            calendarEnd.markDayEnd()


            // The loader is shown, not full screen, before the coroutine starts.
            loader.postValue(Event(Pair(true, false)))
            launch {
                val trainerId = appPreference.trainerId
                val startDateIso = calendarStart.toISODateString()
                val endDateIso = calendarEnd.toISODateString()

                // The id of the booking being cancelled is sent when there is one, and null
                // otherwise.
                val request = CheckAvailabilityRequest(trainerId, startDateIso, endDateIso, cancellationBooking?.id)

                val availabilityAsync = videoCallRepository.getAvailabilityForDatesAsync(token, request)
                val result: Result<CheckAvailabilityResponse?> = try {
                    // Awaiting inside the try means that network failures from the deferred call
                    // are caught below and become a Result.Failure.
                    val response = availabilityAsync.await()
                    if (response.isSuccessful) {
                        val body = response.body()
                        // A successful status with no body is still treated as a failure.
                        if (body != null) Result.Success(body, response.code())
                        else Result.Failure(IllegalStateException("Empty response body"))
                    } else {
                        // The error body may be missing, in which case errorJson is null and every
                        // parse below falls back to null.
                        val errorJson = response.errorBody()?.source()?.readUtf8()
                        Timber.e(errorJson)
                        val moshi = Moshi.Builder().build()
                        // Each format is parsed in its own try, so a body that fails one format
                        // can still match the others.
                        val defaultMessage = try {
                            moshi.adapter(DefaultErrorResponse::class.java).fromJson(errorJson)?.message
                        } catch (e: Exception) {
                            null
                        }
                        val dynamicMessage = try {
                            // The non-null assertion throws when parsing gives null, and the catch
                            // turns that into a null message.
                            moshi.adapter(DynamicErrorResponse::class.java).fromJson(errorJson)!!
                                .errors.values.flatten().joinToString(", ")
                        } catch (e: Exception) {
                            null
                        }
                        val jsonApiError = try {
                            moshi.adapter(JsonApiErrorResponse::class.java).fromJson(errorJson)
                        } catch (e: Exception) {
                            null
                        }
                        val errorList = jsonApiError?.errorList
                        // A JSON:API error list wins over the other formats, and errors that have
                        // no source parameter are keyed by an empty string.
                        if (errorList != null) {
                            // Map each error's source parameter to its capitalized detail
                            Result.Failure(
                                RequestException(
                                    response.code(),
                                    errorList.associate { (it.source?.parameter ?: "") to it.detail.capitalize() }
                                )
                            )
                        } else {
                            // Without a JSON:API list, the default message is used first, then the
                            // joined dynamic errors, then an empty string, all under the empty
                            // key.
                            Result.Failure(
                                RequestException(response.code(), mapOf("" to (defaultMessage ?: dynamicMessage ?: "")))
                            )
                        }
                    }
                } catch (e: Exception) {
                    // Connectivity problems are expected and not logged
                    if (!(e is UnknownHostException || e is SocketException || e is SocketTimeoutException ||
                                e is TimeoutException || e is ConnectException)
                    ) {
                        // Any other exception is logged under the "Network Request" tag before it
                        // is returned as a failure.
                        Timber.tag("Network Request").e(e)
                    }
                    Result.Failure(e)
                }

                if (result is Result.Success) {
                    loader.postValue(Event(Pair(false, false)))

                    checkAvailabilityResponse.postValue(result.body?.let { data ->
                        Event(DataState.Success(data))
                    })

                } else if (result is Result.Failure) {
                    // The loader is hidden on both branches before the result is posted.
                    loader.postValue(Event(Pair(false, false)))
                    checkAvailabilityResponse.postValue(Event(result.toFailureDataState()))
                }
            }
        }
    }

    /**
     * This lets callers set both loader flags directly, outside of a request.
     */
    fun toggleLoading(shouldShow: Boolean, isFullScreen: Boolean) {
        loader.postValue(Event(Pair(shouldShow, isFullScreen)))
    }
}
