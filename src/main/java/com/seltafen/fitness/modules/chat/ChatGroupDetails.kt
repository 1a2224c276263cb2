/*
 * Holds the group data shown in the detail sheet, plus the time the user joined, kept as a string.
 */
package com.seltafen.fitness.modules.chat

data class ChatGroupDetails(
    override val groupId: String,
    override val groupName: String,
    override val groupImage: String?,
    override val groupDesc: String?,
    override val isMainTrainer: Boolean,
    override val isMute: Boolean,
    override val unreadCount: Int,
    val joinedTimestamp: String,
) : ChatGroup
