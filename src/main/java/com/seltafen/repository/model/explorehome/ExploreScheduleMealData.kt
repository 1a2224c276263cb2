/*
 * Wraps a single meal under the JSON key "main". Equality and hash come only from that meal, and a
 * null meal hashes to 0.
 */
package com.seltafen.repository.model.explorehome

import com.squareup.moshi.Json

data class ExploreScheduleMealData(@Json(name = "main") val main: ExploreScheduleMeal? = null) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ExploreScheduleMealData

        if (main != other.main) return false

        return true
    }

    override fun hashCode(): Int {
        return main?.hashCode() ?: 0
    }
}
