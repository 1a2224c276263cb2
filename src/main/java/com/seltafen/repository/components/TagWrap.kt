/*
 * Wraps one tag document, a map from tag key to that tag's fields, as a Wrap with a fixed id and
 * remote path, and hands out the raw map as its data object. Each lookup reads one field of one
 * tag and returns its own default when the key is null, the tag is absent or the field is missing.
 */
package com.seltafen.repository.components

import org.json.JSONObject
import java.util.Locale

class TagWrap(private val _id: String, private val _path: String, val hashMap: Map<String, Map<String, Any>>) : Wrap{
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
        return hashMap
    }

    fun contains(key: String): Boolean{
        return hashMap.containsKey(key)
    }

    fun valueOf(key: String?): String?{
        if(key==null){
            return null
        }

        // The inner return exits the whole method, so with a German locale "value_de" wins;
        // without it the plain "value" field is returned, or null if that is not a String.
        val tagObj = hashMap[key]?: return null
        // Localized value first, plain value as fallback
        return (tagObj["value_" + Locale.getDefault().language] ?: return tagObj["value"] as? String) as String
    }

    fun isDefault(key: String?): Boolean{
        if(key==null){
            return false
        }

        val tagObj = hashMap[key]?: return false
        return (tagObj["isDefault"]?: return false) as Boolean
    }

    fun isAppEnabled(key: String?): Boolean{
        if(key==null){
            return true
        }

        // Unlike isDefault, a null key, a missing tag or a missing field all count as enabled.
        val tagObj = hashMap[key]?: return true
        return (tagObj["app_enabled"]?: return true) as Boolean
    }

    fun orderOf(key: String?): Int{
        if(key==null){
            return 0
        }

        val tagObj = hashMap[key]?: return 0
        return ((tagObj["order"]?: return 0) as Long).toInt()
    }

    fun subOpOf(key: String?): String?{
        if(key==null){
            return null
        }

        val tagObj = hashMap[key]?: return null
        return (tagObj["sub_op"]?: return "N/A") as String
    }

    fun unitTypeOf(key: String?): String?{
        if(key==null){
            return null
        }

        val tagObj = hashMap[key]?: return null
        return (tagObj["unit_type"]?: return "N/A") as String
    }
}
