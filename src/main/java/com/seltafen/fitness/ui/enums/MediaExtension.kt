/*
 * File extensions of playable video: plain MP4 and HLS playlists.
 */
package com.seltafen.fitness.ui.enums

enum class MediaExtension(val value: String) {
    VIDEO_MP4("mp4"),
    VIDEO_HLS_PLAYLIST("m3u8")
}
