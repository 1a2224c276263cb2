package com.seltafen.repository.data

import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

/**
 * How a segment type is titled: prefix is a Prefix value, type a Type value (sets or rounds).
 */
data class SegmentConfig(
    @get:PropertyName("prefix") @set:PropertyName("prefix") var prefix: String? = null,
    @get:PropertyName("type") @set:PropertyName("type") var type: String? = null,
    @get:PropertyName("shows_tag") @set:PropertyName("shows_tag") var showsTag: Boolean = false
) {
    enum class Prefix(val v: String) {
        ONLY_TYPE("only_type"),
        ONLY_SELF("only_self"),
        BOTH("both")
    }

    enum class Type(val v: String) {
        SET("set"),
        ROUND("round")
    }

    fun isSet(): Boolean = type == Type.SET.v

    val isSet: Boolean
        @Exclude @JvmName("isSetType") get() = isSet()
}
