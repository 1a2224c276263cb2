/*
 * Wraps a GroupChats value with a mutable GroupPart as a Wrap, and returns the chats as its data
 * object.
 */
package com.seltafen.repository.components

import com.seltafen.repository.data.GroupChats
import com.seltafen.repository.data.GroupPart
import org.json.JSONObject

class GroupChatsWrap(
    private val _id: String,
    private val _path: String,
    val groupChats: GroupChats,
    var groupPartOf: GroupPart
) : Wrap {
    override fun getId() = _id
    override fun getRemotePath() = _path
    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any?> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        return groupChats
    }

    /**
     * Equality uses the id alone, so two wraps with the same id are equal and hash alike, even
     * when their path, chats or groupPartOf differ.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is GroupChatsWrap && other.id == id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

}
