package com.seltafen.fitness.ui.helper

/**
 * Playback position, length and buffered position, in seconds.
 */
data class PlaybackProgress(var completed: Long, var total: Long, var buffered: Long)
