package com.seltafen.fitness.modules.home.model

/**
 * The status of a video call slot; value is the lowercase status the server sends.
 */
enum class VideoCallBookingStatus(val value: String) {
    AVAILABLE("available")
}
