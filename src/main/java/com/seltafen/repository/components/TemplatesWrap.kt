/*
 * Wraps a single Template as a Wrap, pairs it with a fixed id and remote path, and hands the
 * Template itself back from toDataObject.
 */
package com.seltafen.repository.components

import com.seltafen.repository.data.Template
import org.json.JSONObject

class TemplatesWrap(private val _id: String, private val _path: String, val template: Template): Wrap{
    override fun getId(): String {
        return _id
    }

    override fun getRemotePath(): String {
        return _path
    }

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any?> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        return template
    }

}
