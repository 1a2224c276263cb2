/*
 * Group summary that adds the last message text and a nullable timestamp to the name, image, mute
 * and unread fields ChatGroup declares.
 */
package com.seltafen.fitness.modules.chat

data class ChatGroupBrief(
    override val groupId: String,
    override val groupName: String,
    override val groupImage: String?,
    override val groupDesc: String?,
    override val isMainTrainer: Boolean,
    override val isMute: Boolean,
    override val unreadCount: Int,
    val lastMessage: String,
    val timestamp: String?
) : ChatGroup
