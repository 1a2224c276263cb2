/*
 * Pairs a PageContent with an id and remote path given at construction so it can be handled as a
 * BasePageWrap; toDataObject returns the wrapped PageContent itself.
 */
package com.seltafen.repository.components

import com.seltafen.repository.data.PageContent
import org.json.JSONObject

class PageContentWrap(
    private val _id: String,
    private val _path: String,
    val pageContent: PageContent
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
        return pageContent
    }
}
