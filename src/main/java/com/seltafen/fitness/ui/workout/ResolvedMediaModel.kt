package com.seltafen.fitness.ui.workout

import com.seltafen.repository.data.Media

/**
 * A workout media with the url it resolved to for playback.
 */
data class ResolvedMediaModel(val media: Media, val resolvedUrl: String?)
