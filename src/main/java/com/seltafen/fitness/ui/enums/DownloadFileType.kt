package com.seltafen.fitness.ui.enums

/**
 * Kinds of downloaded files; value names the folder they are kept in.
 */
enum class DownloadFileType(val value: String) {
    WO_VIDEO_FILE("wo_video")
}
