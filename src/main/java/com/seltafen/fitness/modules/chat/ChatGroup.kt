package com.seltafen.fitness.modules.chat

import com.seltafen.fitness.ui.cell.Cell

/**
 * A chat channel: a group, or the direct messages with the trainer (isMainTrainer).
 */
interface ChatGroup : Cell {
    val groupId: String
    val groupName: String
    val groupImage: String?
    val groupDesc: String?
    val isMainTrainer: Boolean
    val isMute: Boolean
    val unreadCount: Int
}

/**
 * Fields shared by every chat message; timestamp is already formatted.
 */
interface ChatMessage {
    val id: String
    val timestamp: String
    val senderId: String
    val senderName: String?
    val senderImage: String?
    val isMainTrainer: Boolean
}

/**
 * Section title in the list of chat groups.
 */
data class ChatGroupsHeaderTitle(val title: String) : Cell
