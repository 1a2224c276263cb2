/*
 * Chat message that adds an attachment string to the sender and timestamp fields ChatMessage
 * declares.
 */
package com.seltafen.fitness.modules.chat

data class ChatAttachment(
    override val id: String,
    override val timestamp: String,
    override val senderId: String,
    override val senderName: String?,
    override val senderImage: String?,
    override val isMainTrainer: Boolean,
    val attachment: String
) : ChatMessage
