/*
 * Supplies LiveData streams derived from repository singletons (a check-in by id, whether a pack
 * can be bought, whether the check-in header card is clickable, the next upcoming booking) and
 * runs a payment pre-pay check. The pre-pay flow must start at getUserIdTokenForPrePay, which
 * fetches a Firebase ID token and only then calls getPrePayCheck inside a coroutine from
 * BaseScopeViewModel. Each finished check posts one Event into prePayResponse, holding either the
 * response body or a failure. Error bodies are parsed against three JSON shapes to build a
 * RequestException.
 */
package com.seltafen.fitness.vms

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import com.seltafen.fitness.modules.checkin.utils.CheckInUtils
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.extension.CalendarExtension
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.api.repository.PaymentRepository
import com.seltafen.repository.components.BookingWrap
import com.seltafen.repository.components.CheckInWrap
import com.seltafen.repository.components.PackWrap
import com.seltafen.repository.core.BookingRepository
import com.seltafen.repository.core.CheckInRepository
import com.seltafen.repository.core.ConfigRepository
import com.seltafen.repository.core.PackRepository
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.BookingStatus
import com.seltafen.repository.model.payment.PaymentPrePayCheckRequest
import com.seltafen.repository.model.payment.PaymentPrePayCheckResponse
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.auth.FirebaseAuth
import com.squareup.moshi.Moshi
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Calendar
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.launch
import timber.log.Timber

class ProgressDialogViewModel(
    val app: Application,
    private val appPreference: AppPreference,
    val paymentRepository: PaymentRepository
) : BaseScopeViewModel(
    app
) {
    /**
     * Gets a value only after a pre-pay check ends; a successful response with a null body posts
     * nothing, so observers see no change in that case.
     */
    val prePayResponse = MutableLiveData<Event<DataState<PaymentPrePayCheckResponse>>>()

    fun getCheckInWrapById(checkInDocId: String): LiveData<Resource<CheckInWrap>> {
        return CheckInRepository.getCheckInWrapLiveData(checkInDocId)
    }

    /**
     * Emits true only when the pack is active or hidden and has at least one active price option;
     * a failed load or a missing pack emits false, and the whole result is null when the
     * repository gives no LiveData for the path.
     */
    fun getActivePackWrap(path: String): LiveData<Boolean>? {
        return PackRepository.getPackLive(path)?.map {
            return@map if (it.isSuccessful) {
                (it.data() as PackWrap?)?.let { sub ->
                    (sub.pack.active == true || sub.pack.hidden == true) && sub.pack.price_opts?.isNotEmpty() == true && sub.pack.price_opts?.filter { that -> that.active() }
                        .isNullOrEmpty().not()
                } ?: false
            } else {
                false
            }

        }
    }

    fun isCheckInHeaderCardClickable(): LiveData<Boolean> {
        return CheckInRepository.listLimitCheckin().map {
            return@map if (it.isSuccessful) {
                // Dates are parsed as Int for sorting; non-numeric dates become null, which
                // sortedBy places first, so lastOrNull below picks the check-in with the highest
                // numeric date.
                val checkIns = (it.data() as List<CheckInWrap>? ?: emptyList())
                    .map { it.checkIn }
                    .sortedBy { it.date?.toIntOrNull() }

                // When check-ins are not allowed, a null plan is passed, which leaves the card
                // decision to getCheckInCard.
                val ownPlanWrap =
                    if (CheckInUtils.isCheckInAllowed()) PlanRepository.getActivePlan()?.plan else null
                val lastCheckIn = checkIns.lastOrNull()

                val trainer = TrainerRepository.getTrainer()
                val checkInCard = CheckInUtils.getCheckInCard(
                    app,
                    ownPlanWrap,
                    lastCheckIn,
                    checkInConfig = trainer?.trainer?.checkInConfig
                )

                // No card means the header is not clickable.
                checkInCard?.clickable ?: false

            } else {
                false
            }
        }
    }

    fun getLatestUpcomingBooking(): LiveData<BookingWrap?>? {
        return BookingRepository.getCurrentUserBookings()?.map {
            if (it.isSuccessful) {
                val bookings = (it.data() as List<BookingWrap>?)

                // Bookings are scanned in ascending time order, so the earliest booked session
                // still inside its window is returned, or null when none qualifies.
                bookings?.sortedBy { it.booking.time }?.firstOrNull { bookingWrap ->
                    // A booking stays upcoming until its duration plus the video end buffer has passed
                    val validTime = Calendar.getInstance()
                    with(CalendarExtension) {
                        // With a duration of 60 and no configured end buffer, the cutoff is now
                        // minus 70 minutes, so a session that began 65 minutes ago is still
                        // returned; a null duration counts as 0.
                        validTime.addField(
                            Calendar.MINUTE,
                            -((bookingWrap.booking.duration ?: 0) + (ConfigRepository.getAppConfig()?.videoInfo?.end_buffer
                                ?: 10))
                        )
                    }
                    (bookingWrap.booking.status == BookingStatus.BOOKED.value && bookingWrap.booking.time?.toDate()
                        ?.after(validTime.time) == true)
                }
            } else {
                null
            }
        }
    }

    fun getUserIdTokenForPrePay(planId: String, priceId: String) {
        // With no signed-in user, a null token or a failed token fetch, no request is made and
        // prePayResponse receives nothing.
        FirebaseAuth.getInstance().currentUser?.getIdToken(false)
            ?.addOnSuccessListener {
                if (it.token != null) {
                    getPrePayCheck(it.token!!, planId, priceId)
                }
            }
    }

    private fun getPrePayCheck(token: String, planId: String, priceId: String) {
        launch {

            val deferred = paymentRepository.getPaymentPreCheckAsync(
                token,
                getPrePayCheckRequest(planId, priceId)
            )
            // Awaiting inside the try turns thrown network and parsing exceptions into
            // Result.Failure instead of escaping the coroutine.
            val result = try {
                val response = deferred.await()
                if (response.isSuccessful) {
                    Result.Success(response.body(), response.code())
                } else {

                    // The error body is read once as UTF-8 and the same string is then tried
                    // against each error format below; any parse that throws yields null rather
                    // than failing the request.
                    val errorString = response?.errorBody()?.source()?.readUtf8()
                    Timber.e(errorString)
                    val moshi = Moshi.Builder().build()

                    val message = try {
                        moshi.adapter(DefaultErrorResponse::class.java).fromJson(errorString)?.message
                    } catch (e: Exception) {
                        null
                    }

                    val dynamicError = try {
                        moshi.adapter(DynamicErrorResponse::class.java).fromJson(errorString)?.errors?.values?.flatten()
                            ?.joinToString(", ")
                    } catch (e: Exception) {
                        null
                    }

                    val jsonApiError = try {
                        moshi.adapter(JsonApiErrorResponse::class.java).fromJson(errorString)
                    } catch (e: Exception) {
                        null
                    }
                    // JSON:API errors become a map from source parameter to capitalized detail;
                    // errors without a parameter share the empty key, and for duplicate keys
                    // associateBy keeps the last detail.
                    val errors = jsonApiError?.errorList?.let { errors ->
                        errors.associateBy({ it.source?.parameter ?: "" }, { it.detail.capitalize() })
                    }

                    // The JSON:API map wins when present; otherwise a single entry under the empty
                    // key carries the default message, else the dynamic errors joined with ", ",
                    // else an empty string.
                    if (errors != null) {
                        Result.Failure(
                            RequestException(
                                response.code(),
                                errors
                            )
                        )
                    } else {
                        Result.Failure(
                            RequestException(
                                response.code(),
                                mapOf("" to (message ?: dynamicError ?: ""))
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                if (e is UnknownHostException || e is SocketException || e is SocketTimeoutException || e is TimeoutException || e is ConnectException) {
                    // Connectivity failures are expected and not logged
                } else {
                    Timber.tag("Network Request").e(e)
                }
                // Every exception, logged or not, ends as a failure result.
                Result.Failure(e)
            }

            when (result) {
                is Result.Success -> {
                    if (result.body != null)
                        prePayResponse.postValue(
                            Event(
                                DataState.Success(result.body)
                            )
                        )
                }
                is Result.Failure -> {
                    // Failures are always posted, so observers can react to both HTTP errors and
                    // exceptions.
                    prePayResponse.postValue(
                        Event(
                            toFailureDataState(result)
                        )
                    )
                }
            }
        }
    }

    /**
     * The request pairs the stored trainer id and the current user's email with the pack and price
     * ids; a missing profile sends an empty email.
     */
    private fun getPrePayCheckRequest(packId: String, pricingId: String): PaymentPrePayCheckRequest {
        val trainerId = appPreference.trainerId
        val email = UserRepository.getCurrentUser()?.user?.profile?.email ?: ""
        return PaymentPrePayCheckRequest(trainerId, email, packId, pricingId)
    }
}
