/*
 * For a delivered booking, starts the live session activity with the booking's document id;
 * latestLiveSessionOk exposes this as a (BookingWrap) -> Unit callback.
 */
package com.seltafen.fitness.utils.deeplink

import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.utils.startLiveSessionActivity
import com.seltafen.repository.components.BookingWrap

private class LiveSessionBookingCallback(private val activity: BaseActivity<*>) : (BookingWrap) -> Unit {
    override fun invoke(bookingWrap: BookingWrap) {
        activity.startLiveSessionActivity(bookingWrap.booking.documentId)
    }
}

fun latestLiveSessionOk(activity: BaseActivity<*>): (BookingWrap) -> Unit = LiveSessionBookingCallback(activity)
