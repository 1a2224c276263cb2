package com.seltafen.fitness.support.common

enum class UploadState {
    INITIALIZED,
    UPLOADING,
    UPLOADED,
    FAILED
}

enum class FileSource {
    CHECK_IN,
    CHAT,
    PROFILE
}

enum class ContentType {
    IMAGE,
    FILE,
    VIDEO,
    AUDIO
}

enum class ProgressImageType {
    FRONT,
    SIDE,
    BACK
}

/**
 * Upload state of one file, posted on FitnessEventBus while it uploads.
 */
data class FileUploadData(
    val fileName: String?,
    val uploadState: UploadState,
    val uploadProgress: Int?
) : BaseEventClass()

/**
 * Upload or download progress of one chat media file, keyed by its identifier.
 */
data class ChatFileUploadData(
    val uploadPercentage: Int,
    val status: Int,
    val identifier: String
)

/**
 * Counts for the upload notification; allProcessed is true once no upload is pending.
 */
data class NotificationUploadData(
    val totalCount: Int,
    val completedCount: Int,
    val failedCount: Int,
    val contentMsg: String,
    val title: String,
    val allProcessed: Boolean
)
