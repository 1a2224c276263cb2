package com.seltafen.repository.model.misc

import com.seltafen.repository.data.MediaModel
import com.squareup.moshi.Json

data class DownloadVideoRequest(@Json(name = "media") val media: List<MediaModel>)

data class DownloadVideoResponse(@Json(name = "media") val media: List<MediaResponse> = emptyList())

/**
 * dl_url is a direct download link for the media at url.
 */
data class MediaResponse(
    @Json(name = "url") val url: String? = null,
    @Json(name = "dl_url") val dl_url: String? = null
)

data class CastUrlsResponse(@Json(name = "urls") val urls: List<String>? = null)
