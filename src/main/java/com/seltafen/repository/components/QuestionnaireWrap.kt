/*
 * Wraps a Questionnaire with an id and a remote path so it fits the Wrap interface; toDataObject
 * hands back the questionnaire itself.
 */
package com.seltafen.repository.components

import com.seltafen.repository.data.Questionnaire

import org.json.JSONObject

class QuestionnaireWrap(
    private val _id: String,
    private val _path: String,
    val questionnaire: Questionnaire
) : Wrap {

    override fun getId() = _id

    override fun getRemotePath() = _path

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any = questionnaire
}
