/*
 * Wraps a single Workout with its id and remote path, and returns that workout unchanged as its
 * data object.
 */
package com.seltafen.repository.components

import com.seltafen.repository.data.Workout

import java.util.HashMap

import org.json.JSONObject

class WorkoutWrap(private val _id: String, private val _path: String, val workout: Workout): Wrap {
    override fun getId(): String {
        return _id
    }

    override fun getRemotePath(): String {
        return _path
    }

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        return workout
    }

}
