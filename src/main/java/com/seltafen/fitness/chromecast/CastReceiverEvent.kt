/*
 * Typed events from the Cast receiver, where only seek events carry extra data: the media time.
 */
package com.seltafen.fitness.chromecast

sealed class CastReceiverEvent {
    abstract val type: String

    data class BaseEvent(override val type: String) : CastReceiverEvent()

    data class SeekedEvent(
        override val type: String = "SEEKED",
        val currentMediaTime: Float
    ) : CastReceiverEvent()
}
