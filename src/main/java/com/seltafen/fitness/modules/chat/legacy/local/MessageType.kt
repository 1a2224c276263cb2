package com.seltafen.fitness.modules.chat.legacy.local

/**
 * The kind of a chat message; value is the "type" stored with the message.
 */
enum class MessageType(val value: String) {
    TEXT("text"),
    IMAGE("image"),
    VIDEO("video"),
    AUDIO("audio"),
    ATTACHMENT("attachment")
}
