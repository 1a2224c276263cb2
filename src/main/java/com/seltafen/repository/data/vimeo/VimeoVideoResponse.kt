package com.seltafen.repository.data.vimeo

/**
 * A playable url of a Vimeo video for casting, and whether the backend found one.
 */
data class VimeoVideoResponse(
    val success: Boolean,
    val url: String
)
