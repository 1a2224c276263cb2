package com.seltafen.fitness.modules.chat.legacy.local

/**
 * Transfer state of a chat message's media; value is kept in UserChatMessage.downloadingStatus
 * and ChatFileUploadData.status.
 */
enum class DownloadingStatus(val value: Int) {
    DOWNLOADING_NOT_STARTED(0),
    DOWNLOADING(1),
    DOWNLOADING_COMPLETED(2),
    UPLOADING(3),
    UPLOADING_COMPLETED(4),
    UPLOADING_FAILED(5)
}
