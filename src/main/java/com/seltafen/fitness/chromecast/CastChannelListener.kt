package com.seltafen.fitness.chromecast

/**
 * Receives the text messages the cast receiver sends on the app's channel.
 */
interface CastChannelListener {
    fun onCastChannelMessageReceived(message: String)
}
