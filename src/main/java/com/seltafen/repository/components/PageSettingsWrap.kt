/*
 * Pairs a PageSettings value with an id and remote path given at construction, exposing them
 * through the BasePageWrap overrides; toDataObject returns the same PageSettings object that was
 * passed in.
 */
package com.seltafen.repository.components

import com.seltafen.repository.data.PageSettings
import org.json.JSONObject

class PageSettingsWrap(
    private val _id: String,
    private val _path: String,
    val pageSettings: PageSettings
) : BasePageWrap() {

    override fun getId() = _id

    override fun getRemotePath() = _path

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        return pageSettings
    }
}
