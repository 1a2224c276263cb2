/*
 * Holds one video chat message: the shared ChatMessage fields plus the video string.
 */
package com.seltafen.fitness.modules.chat

data class ChatVideo(
    override val id: String,
    override val timestamp: String,
    override val senderId: String,
    override val senderName: String?,
    override val senderImage: String?,
    override val isMainTrainer: Boolean,
    val video: String
) : ChatMessage
