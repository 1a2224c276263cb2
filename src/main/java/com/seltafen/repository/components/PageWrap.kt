/*
 * Wraps a raw page map with its id and the remote path of its page node, and builds child paths
 * under that node by joining segments with a slash.
 */
package com.seltafen.repository.components

import org.json.JSONObject

class PageWrap(
    private val _id: String,
    private val _path: String,
    val page: HashMap<Any, Any>
) : BasePageWrap() {

    override fun getId() = _id

    override fun getRemotePath() = _path // This will return Path of Page node

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any {
        return page
    }

    /**
     * Names of fixed documents under a page; value is the stored name, so SETTINGS maps to
     * setting, not settings.
     */
    enum class StaticDocument(val value: String) {
        FOOTER("footer"),
        HEADER("header"),
        LAYOUT("layout"),
        SETTINGS("setting"),
        TERMS_CONDITIONS("term_condition"),
        PRIVACY_POLICY("privacy_policy")
    }

    enum class SubCollections(val value: String) {
        TEMPLATES("templates"),
        HOME("home")
    }

    fun subCollection(sc: SubCollections) : String {
        return remotePath + "/" +sc.value
    }

    /**
     * For page path p, TEMPLATES and id x, this returns p/templates/x.
     */
    fun documentOfCollection(sc: SubCollections, id :String) : String{
        return subCollection(sc) +"/"+id
    }
}
