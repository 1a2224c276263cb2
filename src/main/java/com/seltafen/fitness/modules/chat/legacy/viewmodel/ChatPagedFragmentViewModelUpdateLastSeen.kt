package com.seltafen.fitness.modules.chat.legacy.viewmodel

import com.seltafen.repository.core.ChatRepository
import com.seltafen.repository.core.UserRepository
import com.google.firebase.Timestamp

/**
 * Updates the last seen timestamp and read count for the current user.
 */
internal fun ChatPagedFragmentViewModel.updateLastSeenAndReadCount(totalMessage: Long) {
    // One timestamp is shared so last_seen, _uat and _muat hold the same instant.
    val timestamp = Timestamp.now()
    val map: MutableMap<String, Any> = mutableMapOf()
    // The keys are prefixed with userId, so this user's fields are set under their own entry.
    map["$userId.last_seen"] = timestamp
    map["$userId.read_count"] = totalMessage
    map["_uat"] = timestamp
    map["_muat"] = timestamp
    //update current user details.
    UserRepository.getCurrentUser()?.user?.readCount = totalMessage
    ChatRepository.updateLastSeen(map)

}
