/*
 * Wraps one ExerciseDetail with its id and remote path as a Wrap, and hands the detail back as its
 * data object.
 */
package com.seltafen.repository.components

import com.seltafen.repository.data.ExerciseDetail
import org.json.JSONObject

class ExerciseWrap(private val _id: String, private val _path: String, val exDetail: ExerciseDetail) : Wrap {
    override fun getId() = _id
    override fun getRemotePath() = _path
    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any?> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        return exDetail
    }

    /**
     * A null isMuteVideo counts as not muted; isSquareVideo also treats a null isCropSquare as
     * false.
     */
    fun isVideoMute(): Boolean = exDetail.isMuteVideo ?: false

    fun isSquareVideo(): Boolean = exDetail.isCropSquare ?: false
}
