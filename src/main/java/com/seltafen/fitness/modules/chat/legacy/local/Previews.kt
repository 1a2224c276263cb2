package com.seltafen.fitness.modules.chat.legacy.local

/**
 * A compressed image waiting to be sent; thumbnail is the encoded preview bitmap.
 */
data class ImagePreview(
    val thumbnail: String,
    val messageType: MessageType,
    val compressedFileName: String,
    val aspectRatio: Float
)

/**
 * A picked document waiting to be sent: its display name, storage identifier and size in bytes.
 */
data class AttachmentPreview(
    val fileName: String,
    val fileIdentifier: String,
    val fileSize: Long,
    val messageType: MessageType = MessageType.ATTACHMENT
)

/**
 * A picked or recorded video waiting to be sent, with its encoded thumbnail and duration in seconds.
 */
data class VideoPreview(
    val fileName: String,
    val fileIdentifier: String,
    val fileSize: Long,
    val thumbnail: String,
    val aspectRatio: Float,
    val width: Float,
    val height: Float,
    val duration: Int,
    val messageType: MessageType = MessageType.VIDEO
)
