/*
 * Wraps a string-keyed map of ExerciseInfo values as a BaseAppInfoWrap and returns that map as its
 * data object.
 */
package com.seltafen.repository.components

import com.seltafen.repository.core.AppInfoRepository
import com.seltafen.repository.data.ExerciseInfo
import org.json.JSONObject

/**
 * Because data is a var, the wrapped map can be swapped after construction, and toDataObject then
 * returns the new map.
 */
class ExerciseInfoWrap(val _id: String, val _path: String, var data: Map<String, ExerciseInfo>) :
    BaseAppInfoWrap(){
    override fun getId() = _id

    override fun getRemotePath() = _path

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any?> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        return data
    }

    companion object {


        /**
         * Both the id and the remote path come from the same EXERCISES key, so they always match.
         */
        fun makeWrap(
            map: Map<String, ExerciseInfo>
        ): ExerciseInfoWrap {
            return ExerciseInfoWrap(BaseAppInfoWrap.EXERCISES,
                AppInfoRepository.appInfoPath(BaseAppInfoWrap.EXERCISES), map
            )
        }
    }
}
