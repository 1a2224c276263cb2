/*
 * Pairs a video type and media URL with an optional, settable Vimeo link.
 */
package com.seltafen.fitness.ui.workout

data class ChromecastPlayableVideo(
    val type: String, val mediaUrl: String, var vimeoPlayableVideo: String? = null
)
