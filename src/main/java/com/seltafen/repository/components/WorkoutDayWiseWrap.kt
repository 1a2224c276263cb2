/*
 * Wraps a day-wise workout record with its id and a remote path under the current user's day-wise
 * subcollection, and answers whether a given exercise has log entries. The factories read the
 * current user at call time, so the path reflects whichever user is current then.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.core.WorkoutDayWiseRepository
import com.seltafen.repository.data.WorkoutDayWise
import com.google.firebase.firestore.DocumentReference

import java.util.HashMap

import org.json.JSONObject

class WorkoutDayWiseWrap(private val _id: String, private val _path: String, val dayWise: WorkoutDayWise) :
    Wrap {

    companion object {
        /**
         * Starts from an empty WorkoutDayWise; makeCopy below builds the same path but keeps the
         * record passed in.
         */
        fun make(workoutDayWiseId: String): WorkoutDayWiseWrap {
            val currentUser = UserRepository.getCurrentUser()
            val path = currentUser?.subCollection(UserWrap.SubCollections.DAYWISE) + "/" + workoutDayWiseId
            return WorkoutDayWiseWrap(
                workoutDayWiseId,
                path,
                WorkoutDayWise()
            )
        }

        fun makeCopy(workoutDayWiseId: String, workoutDayWise: WorkoutDayWise): WorkoutDayWiseWrap {
            val currentUser = UserRepository.getCurrentUser()
            val path =
                currentUser?.subCollection(UserWrap.SubCollections.DAYWISE) + "/" + workoutDayWiseId
            return WorkoutDayWiseWrap(workoutDayWiseId, path, workoutDayWise)
        }

        /**
         * Turns a stored path string into a Firestore document reference through the repository.
         */
        fun stringToRef(path: String): DocumentReference {
            return WorkoutDayWiseRepository.stringToDocRef(path)
        }
    }

    override fun getId(): String {
        return this._id
    }

    override fun getRemotePath(): String {
        return this._path
    }

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        return dayWise
    }

    /**
     * The log key joins the exercise ref, ":group" and the group index, adding ":" and the
     * in-group index only when that index is above 0; e.g. ref ex1 in group 2 gives ex1:group2 at
     * index 0 and ex1:group2:1 at index 1. Returns true only when the log holds a non-empty list
     * under that key.
     */
    fun hasLog(exerciseRef: String, groupIndex: Int, exIndexInGroup: Int): Boolean {
        var exerciseIdentifier =
            exerciseRef + ":group" + groupIndex.toString() // to identify unique exercise
        if (exIndexInGroup > 0) {  //sub exercise
            exerciseIdentifier += ":$exIndexInGroup"
        }

        val workoutLog = dayWise.log
        workoutLog?.let {
            workoutLog[exerciseIdentifier]?.let {
                workoutLog[exerciseIdentifier].let { logList ->
                    if(logList != null && logList.isNotEmpty())
                        return true
                }
            }
        }
        return false
    }
}
