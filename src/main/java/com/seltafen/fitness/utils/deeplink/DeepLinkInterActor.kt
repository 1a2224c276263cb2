package com.seltafen.fitness.utils.deeplink

import android.content.Context
import com.seltafen.fitness.modules.checkin.utils.CheckInUtils
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.repository.components.BookingWrap
import com.seltafen.repository.core.BookingRepository
import com.seltafen.repository.fitbit.FitBitApiManager

/**
 * The data checks behind deep links: bookings, check-in editing and connected trackers.
 */
object DeepLinkInterActor {

    val isCheckInEditAllowed: Boolean
        get() = CheckInUtils.isCheckInEditAllowed()

    /**
     * True only while the booked session is running.
     */
    fun canJoinLiveSession(bookingDocId: String): Boolean =
        BookingRepository.canDirectlyJoinSession(bookingDocId)

    fun getUpComingLiveSessionById(bookingDocId: String): BookingWrap? =
        BookingRepository.getUpComingSessionById(bookingDocId)

    /**
     * A tracker counts only when the app offers it and the user has connected it.
     */
    fun isUserActivityTrackerEnabled(
        context: Context,
        isGoogleFitEnabled: Boolean,
        isFitbitEnabled: Boolean
    ): Boolean = (isGoogleFitEnabled && GoogleFitApi.checkGoogleFitStatus(context)) ||
            (isFitbitEnabled && FitBitApiManager.isAuthorized())
}
