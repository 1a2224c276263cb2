package com.seltafen.repository.data

/**
 * Booking states worked out on the device for the upcoming session view.
 */
enum class LocalBookingState {
    COMPLETED, STARTED, STARTING, NON_CANCELLABLE, CANCELLABLE
}
