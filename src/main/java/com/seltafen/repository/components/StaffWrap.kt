package com.seltafen.repository.components

import com.seltafen.repository.data.Staff
import org.json.JSONObject

/**
 * Wraps a staff document. The defaults give the no-argument constructor used for an empty wrap.
 */
class StaffWrap(
    private val _path: String = "",
    private val _id: String = "",
    val staff: Staff = Staff()
) : Wrap {

    enum class SubCollections(val value: String) {
        TRACKING("tracking")
    }

    override fun getId(): String = _id

    override fun getRemotePath(): String = _path

    override fun toJSON(): JSONObject = TODO("Not yet implemented")

    override fun toHashMap(): HashMap<String, Any> = TODO("Not yet implemented")

    override fun toDataObject(): Any = staff

    /**
     * For example REVIEWS with id "c1:u1" gives "<staff path>/reviews/c1:u1".
     */
    fun documentOfCollection(sc: ReviewsWrap.SubCollections, id: String): String =
        "$_path/${sc.value}/$id"
}
