/*
 * Holds the ChatGroup data plus display flags for the groups button, image and back button, and a
 * total unread count across groups.
 */
package com.seltafen.fitness.modules.chat

data class ChatGroupHeader(
    override val groupId: String,
    override val groupName: String,
    override val groupImage: String?,
    override val groupDesc: String?,
    override val isMainTrainer: Boolean,
    override val isMute: Boolean,
    override val unreadCount: Int,
    val showGroupsCTA: Boolean,
    val totalUnreadCount: Int,
    val showImage: Boolean,
    val showBackButton: Boolean=false
) :
    ChatGroup
