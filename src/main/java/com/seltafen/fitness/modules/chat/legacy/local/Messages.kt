/*
 * Defines the shape of chat message documents written to Firestore, one class per message type.
 * Each class has a creation timestamp, an update time stored under "_uat", an author and a type
 * string. Media and file details sit in nested objects that carry a completed flag, an identifier
 * and an optional base_path field.
 */
package com.seltafen.fitness.modules.chat.legacy.local

import com.google.firebase.firestore.PropertyName
import java.util.Date

/**
 * Chat messages as written to Firestore (read back as repository.data.Chat). base_path is the
 * group's storage folder, null for direct messages.
 */
data class TextMessage(
    val timestamp: Date,
    @get:PropertyName("_uat") val updatedAt: Date,
    val body: String,
    val authorId: String,
    val type: String
)

data class ImageMessage(
    val timestamp: Date,
    @get:PropertyName("_uat") val updatedAt: Date,
    val authorId: String,
    val type: String,
    val media: MediaData
)

data class MediaData(
    val aspect: Float,
    val completed: Boolean,
    val identifier: String,
    val imageData: String,
    @get:PropertyName("base_path") val basePath: String?
)

/**
 * Here media is nullable, unlike in ImageMessage, so an attachment can be sent without a preview
 * image.
 */
data class AttachmentMessage(
    val timestamp: Date,
    @get:PropertyName("_uat") val updatedAt: Date,
    val body: String,
    val authorId: String,
    val type: String,
    val media: MediaData?,
    val attachment: AttachmentData
)

data class AttachmentData(
    val completed: Boolean,
    val identifier: String,
    val size: Long,
    @get:PropertyName("base_path") val basePath: String?
)

/**
 * Audio and video messages carry their file in attachment rather than media, and keep a body
 * alongside it.
 */
data class AttachmentAudioMessage(
    val timestamp: Date,
    @get:PropertyName("_uat") val updatedAt: Date,
    val body: String,
    val authorId: String,
    val type: String,
    val attachment: AttachmentAudioData
)

data class AttachmentAudioData(
    val completed: Boolean,
    val identifier: String,
    val size: Long,
    val duration: Int,
    @get:PropertyName("base_path") val basePath: String?
)

data class AttachmentVideoMessage(
    val timestamp: Date,
    @get:PropertyName("_uat") val updatedAt: Date,
    val body: String,
    val authorId: String,
    val type: String,
    val attachment: AttachmentVideoData
)

/**
 * The thumbnail is stored under "imageData", the same field name MediaData uses for its preview.
 */
data class AttachmentVideoData(
    val completed: Boolean,
    val identifier: String,
    val size: Long,
    @get:PropertyName("imageData") val thumbnail: String,
    val aspect: Float,
    val width: Float,
    val height: Float,
    val duration: Int,
    @get:PropertyName("base_path") val basePath: String?
)
