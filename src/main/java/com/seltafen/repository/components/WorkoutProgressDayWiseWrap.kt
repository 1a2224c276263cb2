/*
 * Holds a day-wise workout progress record together with a remote path and id, which are copied
 * into public fields, plus a mutable map of per-exercise rep data.
 */
package com.seltafen.repository.components

import com.seltafen.repository.data.WorkoutProgressDayWise

import java.util.HashMap

import org.json.JSONObject

class WorkoutProgressDayWiseWrap(path: String, id: String, val workoutProgress: WorkoutProgressDayWise) : Wrap {
    val _path = path
    val _id = id
    /**
     * Starts empty; being a var, it can also be replaced as a whole.
     */
    var exerciseUserRepsData:HashMap<String,Any> = hashMapOf()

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

    override fun toDataObject(): Any? {
        TODO("Not yet implemented")
    }

}
