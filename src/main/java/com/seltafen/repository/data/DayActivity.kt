/*
 * Defines the Firestore models for daily activity: what a tracker reported on a day, the targets
 * of a plan day, and the plan's goals with their required flag. A new DayActivity gets type
 * "activity" by default, so a record written without one still carries that type. planId also
 * carries a Gson SerializedName, so both Gson and Firestore use "plan_id". DayActivityTarget
 * defaults every goal to 0, so a field missing from the document reads as 0 rather than null.
 */
package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.google.firebase.firestore.PropertyName
import com.google.gson.annotations.SerializedName

/**
 * The activity a fitness tracker reported for one day (date yyyyMMdd); distance is in km.
 */
data class DayActivity(
    @get:PropertyName("date") @set:PropertyName("date") var date: String? = null,
    @get:PropertyName("type") @set:PropertyName("type") var type: String? = "activity",
    @get:PropertyName("source_tracker") @set:PropertyName("source_tracker") var source_tracker: String? = null,
    @SerializedName("plan_id") @get:PropertyName("plan_id") @set:PropertyName("plan_id") var planId: String? = null,
    @get:PropertyName("energy") @set:PropertyName("energy") var energy: Int? = null,
    @get:PropertyName("steps") @set:PropertyName("steps") var steps: Int? = null,
    @get:PropertyName("move_minutes") @set:PropertyName("move_minutes") var move_minutes: Int? = null,
    @get:PropertyName("flights") @set:PropertyName("flights") var flights: Int? = null,
    @get:PropertyName("distance_travelled") @set:PropertyName("distance_travelled") var distance_travelled: Double? = null
) : Model()

/**
 * The activity goals of a plan day, keyed by "<week>_<day index>".
 */
data class DayActivityTarget(
    @get:PropertyName("steps") @set:PropertyName("steps") var steps: Int = 0,
    @get:PropertyName("flights") @set:PropertyName("flights") var flights: Int = 0,
    @get:PropertyName("move_min") @set:PropertyName("move_min") var move_min: Int = 0,
    @get:PropertyName("distance") @set:PropertyName("distance") var distance: Double = 0.0,
    @get:PropertyName("energy") @set:PropertyName("energy") var energy: Int = 0
) : Model()

/**
 * The activity goals and whether meeting them is required, for a plan day.
 */
data class Activity(
    @get:PropertyName("goals") @set:PropertyName("goals") var activityGoals: ActivityGoals? = null,
    @get:PropertyName("required") @set:PropertyName("required") var required: Boolean? = null
) {
    // The goals are nullable Floats stored under the short names. stepsGoals, for example, is
    // stored as "steps", and moveMinutesGoals as "move_minutes".
    data class ActivityGoals(
        @get:PropertyName("distance") @set:PropertyName("distance") var distanceGoal: Float? = null,
        @get:PropertyName("steps") @set:PropertyName("steps") var stepsGoals: Float? = null,
        @get:PropertyName("flights") @set:PropertyName("flights") var flightsGoal: Float? = null,
        @get:PropertyName("move_minutes") @set:PropertyName("move_minutes") var moveMinutesGoals: Float? = null,
        @get:PropertyName("energy") @set:PropertyName("energy") var energyGoal: Float? = null
    )
}
