/*
 * Holds the parts of a Vimeo player config that Moshi parses from JSON, and derives video URLs
 * from them. playableLink first walks the untyped hls map: the name under default_cdn selects an
 * entry of the cdns map, and that entry's url is returned. Otherwise it applies the same
 * progressive-file rule as downloadLink, picking a file by a fixed quality order.
 */
package com.seltafen.repository.data.vimeo

import com.seltafen.repository.components.Wrap
import com.squareup.moshi.Json

import org.json.JSONObject

/**
 * Both sections are nullable, so each getter reaches files through safe calls and yields null when
 * request or files is missing.
 */
class VimeoConfig(
    @Json(name = "request")
    val request: Request?,
    @Json(name = "video")
    val video: Video?
) : Wrap {

    class Video(
        @Json(name = "id")
        val id: Long? = null
    )

    class Request(
        @Json(name = "files")
        val files: Files?
    ) {
        /**
         * hlsMap stays a raw map rather than the HLS class, so playableLink looks values up by
         * their JSON key names.
         */
        class Files(
            @Json(name = "hls") val hlsMap: Map<Any, Any>?,
            @Json(name = "progressive") val progressives: List<Progressive>?
        ) {
            class Progressive(
                @Json(name = "width") val width: Int?,
                @Json(name = "mime") val mime: String?,
                @Json(name = "fps") val fps: Int?,
                @Json(name = "url") val url: String?,
                @Json(name = "cdn") val cdn: String?,
                @Json(name = "quality") val quality: String?,
                @Json(name = "origin") val origin: String?,
                @Json(name = "height") val height: Int?
            )

            class HLS(
                @Json(name = "separate_av") val separateAV: Boolean?,
                @Json(name = "default_cdn") val defaultCDN: String?,
                @Json(name = "cdns") val cdns: CDNs?
            ) {
                class CDNs(
                    @Json(name = "akfire_interconnect_quic") val akfireInterconnect: CDN?,
                    @Json(name = "fastly_skyfire") val fastlySkyfire: CDN?
                )

                class CDN(
                    @Json(name = "url") val url: String?,
                    @Json(name = "origin") val origin: String?,
                    @Json(name = "avc_url") val avc_url: String?
                )
            }
        }
    }

    override fun getId(): String = TODO("Not yet implemented")
    override fun getRemotePath(): String = TODO("Not yet implemented")
    override fun toJSON(): JSONObject = TODO("Not yet implemented")
    override fun toHashMap(): HashMap<String, Any> = TODO("Not yet implemented")
    override fun toDataObject(): Any = TODO("Not yet implemented")

    // Prefers the HLS url of the default CDN, then a progressive file by quality.
    val playableLink: String? get() {
        val hlsMap = request?.files?.hlsMap
        if (hlsMap != null) {
            // If default_cdn is missing or is not a String, the HLS path is skipped and the
            // progressive rule decides.
            val cdn = hlsMap["default_cdn"]
            if (cdn is String) {
                // If cdns is not a map, or has no entry for that CDN name, the result is null and
                // control falls through to the progressive files.
                val cdns = (request?.files?.hlsMap?.get("cdns") as? Map<String, Any?>)?.get(cdn)
                if (cdns is Map<*, *>) {
                    val url = cdns["url"]
                    return (url as String)
                }
            }
        }
        // Example: with qualities 1080p and 540p, the 1080p url is returned because neither 720p
        // nor 960p is present. With only 360p, none of the four match, so the first file's url is
        // used. That first url is also the fallback when the matched file's url is null.
        return request?.files?.progressives?.let {
            it.find { it.quality == "720p" }
                ?: it.find { it.quality == "960p" }
                ?: it.find { it.quality == "1080p" }
                ?: it.find { it.quality == "640p" }
        }?.url ?: request?.files?.progressives?.firstOrNull()?.url
    }

    /**
     * Uses the same quality order as playableLink's fallback but never consults HLS, and returns
     * null when there are no progressive files.
     */
    val downloadLink: String? get() {
        return request?.files?.progressives?.let {
            it.find { it.quality == "720p" }
                ?: it.find { it.quality == "960p" }
                ?: it.find { it.quality == "1080p" }
                ?: it.find { it.quality == "640p" }
        }?.url ?: request?.files?.progressives?.firstOrNull()?.url
    }


}
