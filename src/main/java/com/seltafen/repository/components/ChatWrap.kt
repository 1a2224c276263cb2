/*
 * Holds a Chat with an id, a remote path and a hasPendingWrites flag that defaults to false.
 * Identity is defined by the id alone.
 */
package com.seltafen.repository.components

import com.seltafen.repository.data.Chat

import java.util.HashMap

import org.json.JSONObject

class ChatWrap(
    private val _id: String,
    private val _path: String,
    val chat: Chat,
    val hasPendingWrites: Boolean = false
) : Wrap {
    override fun getId() = _id
    override fun getRemotePath() = _path

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        return chat
    }

    /**
     * Equality uses only the id. Two wraps of the same chat with different contents or
     * pending-write state are equal, so a set keeps just one of them.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other is ChatWrap && other.id == id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    companion object {
        val ASPECT = "aspect"
        val COMPLETED = "completed"
        val IMAGEDATA = "imageData"
        val IDENTIFIER = "identifier"
    }
}
