package com.seltafen.repository.components

import com.seltafen.repository.data.Reviews
import org.json.JSONObject

/**
 * A review a user gave to the assigned staff member, stored under the staff document.
 */
class ReviewsWrap(private val _path: String, private val _id: String, val reviews: Reviews) : Wrap {

    enum class SubCollections(val value: String) {
        REVIEWS("reviews")
    }

    override fun getId(): String = _id

    override fun getRemotePath(): String = _path

    override fun toJSON(): JSONObject = TODO("Not yet implemented")

    override fun toHashMap(): HashMap<String, Any> = TODO("Not yet implemented")

    override fun toDataObject(): Any = reviews
}
