/*
 * Chat message that adds the deleted message text to the sender and timestamp fields ChatMessage
 * declares.
 */
package com.seltafen.fitness.modules.chat

data class ChatDeleted(
    override val id: String,
    override val timestamp: String,
    override val senderId: String,
    override val senderName: String?,
    override val senderImage: String?,
    override val isMainTrainer: Boolean,
    val deletedMessage: String
) : ChatMessage
