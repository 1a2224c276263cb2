/*
 * Groups a main workout, a list of other workouts and a w_opt flag read from JSON. Equality and
 * hashing delegate to ExploreScheduleWorkout, so changing a nested thumbnail also changes this
 * object's hash.
 */
package com.seltafen.repository.model.explorehome

import com.squareup.moshi.Json

data class ExploreScheduleWorkoutData (
        @Json(name="main") val main: ExploreScheduleWorkout? = null,
        @Json(name="other") val other: List<ExploreScheduleWorkout>? = null,
        @Json(name="w_opt") val w_opt: Boolean? = null

) {
    // w_opt takes no part in equality
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ExploreScheduleWorkoutData

        if (main != other.main) return false
        // The this qualifier is needed because the parameter named other shadows the property of
        // the same name.
        if (this.other != other.other) return false

        return true
    }

    override fun hashCode(): Int {
        var result = main?.hashCode() ?: 0
        result = 31 * result + (other?.hashCode() ?: 0)
        return result
    }
}
