package com.seltafen.repository.db.entities

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * A chat message as shown in the chat list. saved is false while the write is still pending.
 */
@Entity(tableName = "user_chat_message")
data class UserChatMessage(
    @PrimaryKey val id: String,
    val authorId: String,
    val text: String?,
    val timestamp: Date,
    val type: String,
    val deepLink: String,
    val saved: Boolean,
    @Embedded val media: ChatMedia?,
    val staffId: String? = null,
    val authorName: String? = null,
    val authorImage: String? = null,
    val profileImage: String? = null,
    val isBroadCastMode: Boolean = false
) {
    var downloadingStatus: Int? = null
    var downloadingPercent: Int? = null

    val body: String? get() = text
    val date: Date get() = timestamp
    val senderName: String? get() = authorName
    val senderImage: String? get() = authorImage
    val senderImageData: String? get() = profileImage
    val isSent: Boolean get() = saved
    val showImage: Boolean get() = isBroadCastMode
    val tempId: String get() = id
}

/**
 * The image or attachment of a message. identifier is the file name in Storage, basePath its
 * folder when not the default one.
 */
data class ChatMedia(
    val aspect: String,
    var completed: Boolean,
    val basePath: String,
    val identifier: String,
    val imageData: String,
    val size: Long = -1L,
    val duration: Int = 0
) {
    val baseUrl: String get() = basePath
}
