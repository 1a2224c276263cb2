package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.google.firebase.firestore.PropertyName

/**
 * A plan week. dayDataMap holds the raw days "d1".."d7": slot a/b ids for workouts (w), meals (m)
 * and sides (s) plus copies of the workouts they name; the week repository turns them into days.
 */
data class Week(
    @get:PropertyName("data") @set:PropertyName("data") var dayDataMap: Map<String, WeekDay>? = null,
    @get:PropertyName("days") @set:PropertyName("days") var days: ArrayList<Day>? = null,
    @get:PropertyName("activity") @set:PropertyName("activity") var activity: Activity? = null,
    @get:PropertyName("water") @set:PropertyName("water") var water: WeekWater? = null
) : Model() {

    data class WeekDay(
        @get:PropertyName("id") @set:PropertyName("id") var id: String? = null,
        @get:PropertyName("wa") @set:PropertyName("wa") var wa: List<String>? = null,
        @get:PropertyName("wb") @set:PropertyName("wb") var wb: List<String>? = null,
        @get:PropertyName("w_opt") @set:PropertyName("w_opt") var w_opt: Boolean? = null,
        @get:PropertyName("copy") @set:PropertyName("copy") var copy: Map<String, Workout>? = null,
        @get:PropertyName("ma") @set:PropertyName("ma") var ma: MealSlot? = null,
        @get:PropertyName("mb") @set:PropertyName("mb") var mb: MealSlot? = null,
        @get:PropertyName("sa") @set:PropertyName("sa") var sa: MealSlot? = null,
        @get:PropertyName("sb") @set:PropertyName("sb") var sb: MealSlot? = null
    )

    /**
     * A meal slot names one meal (single), or one for training days (on) and one for rest days
     * (off) when onoff is set.
     */
    data class MealSlot(
        @get:PropertyName("onoff") @set:PropertyName("onoff") var onoff: Boolean? = null,
        @get:PropertyName("on") @set:PropertyName("on") var on: String? = null,
        @get:PropertyName("off") @set:PropertyName("off") var off: String? = null,
        @get:PropertyName("single") @set:PropertyName("single") var single: String? = null
    )

    /**
     * The daily water goal (ml) and whether the user may not change it.
     */
    data class WeekWater(
        @get:PropertyName("value") @set:PropertyName("value") var value: Double? = null,
        @get:PropertyName("required") @set:PropertyName("required") var required: Boolean? = null
    )
}

/**
 * The same week document read for its meal copies.
 */
data class MealWeek(
    @get:PropertyName("data") @set:PropertyName("data") var dayDataMap: Map<String, MealDay>? = null
) : Model() {
    data class MealDay(
        @get:PropertyName("copy") @set:PropertyName("copy") var copy: Map<String, Meals>? = null
    )
}
