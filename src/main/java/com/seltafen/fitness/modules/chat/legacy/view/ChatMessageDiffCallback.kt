/*
 * Tells a RecyclerView adapter how to diff chat messages: rows are matched by id, and a matched
 * row is rebound only when its media completion, download progress, sender details or sent flag
 * differ.
 */
package com.seltafen.fitness.modules.chat.legacy.view

import androidx.recyclerview.widget.DiffUtil

import com.seltafen.repository.db.entities.UserChatMessage

class ChatMessageDiffCallback : DiffUtil.ItemCallback<UserChatMessage>() {
    override fun areItemsTheSame(oldItem: UserChatMessage, newItem: UserChatMessage): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: UserChatMessage, newItem: UserChatMessage): Boolean {
        // When both messages have no media, the completion check compares null to null and passes.
        return oldItem.media?.completed == newItem.media?.completed &&
                oldItem.downloadingStatus == newItem.downloadingStatus &&
                oldItem.downloadingPercent == newItem.downloadingPercent &&
                oldItem.senderImage == newItem.senderImage &&
                oldItem.senderName == newItem.senderName &&
                oldItem.senderImageData == newItem.senderImageData &&
                oldItem.isSent == newItem.isSent
    }
}
