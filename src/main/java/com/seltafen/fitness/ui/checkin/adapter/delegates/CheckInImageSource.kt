package com.seltafen.fitness.ui.checkin.adapter.delegates

/**
 * The screen a check-in photo strip is shown on.
 */
enum class CheckInImageSource {
    ADD_CHECK_IN,
    CHECK_IN_DETAILS
}
