package com.seltafen.repository.data

import com.seltafen.repository.extension.localized
import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

/**
 * A chat message. type is a message type value; media is an image, attachment a file, audio or
 * video. groupId and messageId are filled in when the message is reported.
 */
data class Chat(
    @get:PropertyName("authorId") @set:PropertyName("authorId") var authorId: String? = null,
    @get:PropertyName("staffId") @set:PropertyName("staffId") var staffId: String? = null,
    @get:PropertyName("body") @set:PropertyName("body") var body: String? = null,
    @get:PropertyName("type") @set:PropertyName("type") var type: String? = null,
    @get:PropertyName("timestamp") @set:PropertyName("timestamp") var timestamp: Timestamp? = null,
    @get:PropertyName("deepLink") @set:PropertyName("deepLink") var deepLink: String? = null,
    @get:PropertyName("deleted") @set:PropertyName("deleted") var deleted: Boolean? = null,
    @get:PropertyName("media") @set:PropertyName("media") var media: ChatFile? = null,
    @get:PropertyName("attachment") @set:PropertyName("attachment") var attachment: ChatFile? = null,
    @get:PropertyName("groupId") @set:PropertyName("groupId") var groupId: String? = null,
    @get:PropertyName("messageId") @set:PropertyName("messageId") var messageId: String? = null
) {
    /**
     * A file sent with a message: where it is stored, its aspect ratio, an inline preview, and for
     * files its size in bytes and length in seconds.
     */
    data class ChatFile(
        @get:PropertyName("aspect") @set:PropertyName("aspect") var aspect: Double? = null,
        @get:PropertyName("completed") @set:PropertyName("completed") var completed: Boolean? = null,
        @get:PropertyName("base_path") @set:PropertyName("base_path") var base_path: String? = null,
        @get:PropertyName("identifier") @set:PropertyName("identifier") var identifier: String? = null,
        @get:PropertyName("imageData") @set:PropertyName("imageData") var imageData: String? = null,
        @get:PropertyName("size") @set:PropertyName("size") var size: Long? = null,
        @get:PropertyName("duration") @set:PropertyName("duration") var duration: Int? = null
    )
}

/**
 * A group chat: its name, description and picture, and its last message.
 */
data class GroupChats(
    @get:PropertyName("name") @set:PropertyName("name") var name: String? = null,
    @get:PropertyName("name_locales") @set:PropertyName("name_locales") var nameLocales: Map<String, String>? = null,
    @get:PropertyName("desc") @set:PropertyName("desc") var desc: String? = null,
    @get:PropertyName("desc_locales") @set:PropertyName("desc_locales") var descLocales: Map<String, String>? = null,
    @get:PropertyName("thumbnail") @set:PropertyName("thumbnail") var thumbnail: String? = null,
    @get:PropertyName("deleted") @set:PropertyName("deleted") var deleted: Boolean? = null,
    @get:PropertyName("_cat") @set:PropertyName("_cat") var _cat: Timestamp? = null,
    @get:PropertyName("last_message_body") @set:PropertyName("last_message_body") var lastMessageBody: String? = null,
    @get:PropertyName("last_message_type") @set:PropertyName("last_message_type") var lastMessageType: String? = null,
    @get:PropertyName("last_message_timestamp") @set:PropertyName("last_message_timestamp") var lastMessageTimestamp: Timestamp? = null,
    @get:PropertyName("total_messages") @set:PropertyName("total_messages") var totalMessages: Long? = null
) {
    val nameLocalized: String?
        @Exclude get() = name?.localized(nameLocales)

    val descLocalized: String?
        @Exclude get() = desc?.localized(descLocales)
}

/**
 * The user's membership of a group: joined (read), muted, and how many messages were read.
 */
data class GroupPart(
    @get:PropertyName("read") @set:PropertyName("read") var read: Boolean? = null,
    @get:PropertyName("mute") @set:PropertyName("mute") var mute: Boolean? = null,
    @get:PropertyName("read_count") @set:PropertyName("read_count") var read_count: Long? = null
)

/**
 * A user's report of a group message, keyed by reporter with the time of each report.
 */
data class Report(
    @get:PropertyName("cid") @set:PropertyName("cid") var cid: String? = null,
    @get:PropertyName("message") @set:PropertyName("message") var message: Chat? = null,
    @get:PropertyName("reported_by") @set:PropertyName("reported_by") var reportedBy: Map<String, Timestamp>? = null,
    @get:PropertyName("timestamp") @set:PropertyName("timestamp") var timestamp: Timestamp? = null,
    @get:PropertyName("source") @set:PropertyName("source") var source: String? = null
)
