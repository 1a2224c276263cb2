package com.seltafen.fitness.ui.workout

/**
 * Loads the resolved cast url on the receiver through SingleVideoFragmentLoadMediaForCast.kt.
 */
internal fun SingleVideoFragment.loadCastMedia(mediaItem: String, position: Long?) {
    loadMediaForCast(mediaItem, position)
}
