/*
 * Collects what is needed to cast one video: a Cast MediaMetadata with title, subtitle and
 * thumbnail, plus the stream URL, content type, stream type and start position. Only Builder can
 * create an instance, through the private constructor. Each setter stores one value and returns
 * the same builder for chaining. build derives the content type from the URL before it creates the
 * result.
 */
package com.seltafen.fitness.utils.chromecast

import android.net.Uri

import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.common.images.WebImage

class ChromeCastMedia private constructor(
    val mediaMetadata: MediaMetadata,
    val mediaUrl: String,
    val mediaContentType: String,
    val mediaStreamType: Int,
    val seekTime: Long
) {

    /**
     * mediaType goes straight to the MediaMetadata constructor, so it sets the metadata type for
     * everything this builder builds.
     */
    class Builder(mediaType: Int) {
        private val movieMetadata: MediaMetadata = MediaMetadata(mediaType)
        private var seekTime: Long = 0
        private var mediaUrl: String = ""
        private var mediaContentType: String = ""
        /**
         * Stays -1 unless streamType is called.
         */
        private var mediaStreamType: Int = -1

        fun title(mediaTitle: String): Builder =
            movieMetadata.putString(MediaMetadata.KEY_TITLE, mediaTitle).let { this }

        fun subTitle(mediaTitle: String): Builder =
            movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, mediaTitle).let { this }

        fun thumbnailImage(thumbnailUrl: String): Builder =
            movieMetadata.addImage(WebImage(Uri.parse(thumbnailUrl))).let { this }

        fun mediaUrl(url: String): Builder = let {
            this.mediaUrl = url
            return this
        }

        fun contentType(contentFormat: String): Builder = let {
            this.mediaContentType = contentFormat
            return this
        }

        fun streamType(streamType: Int): Builder = let {
            this.mediaStreamType = streamType
            return this
        }

        fun seekTime(seekTime: Long): Builder = let {
            this.seekTime = seekTime
            return this
        }

        // Picks the content type from the media url's file extension
        private fun setStreamType() {
            contentType(
                when {
                    mediaUrl.endsWith(EXTENSION_M3U8, true) -> MEDIA_VIDEO_M3U8
                    mediaUrl.endsWith(EXTENSION_MP4, true) -> MEDIA_VIDEO_MP4
                    else -> MEDIA_VIDEO
                }
            )
        }

        /**
         * The metadata object is passed by reference, so repeated build calls on one builder share
         * it.
         */
        fun build() = setStreamType().let {
            ChromeCastMedia(movieMetadata, mediaUrl, mediaContentType, mediaStreamType, seekTime)
        }
    }

    companion object {

        /**
         * Video mime types and the file extensions they are chosen by
         */
        val MEDIA_VIDEO = "video/*"
        val MEDIA_VIDEO_MP4 = "video/mp4"
        val MEDIA_VIDEO_M3U8 = "application/vnd.apple.mpegurl"
        val EXTENSION_M3U8 = "m3u8"
        val EXTENSION_MP4 = "mp4"
    }
}
