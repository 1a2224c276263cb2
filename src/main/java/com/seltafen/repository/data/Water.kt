package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName

/**
 * A water day-wise document: the drinks logged on one day.
 */
data class Water(
    @get:PropertyName("date") @set:PropertyName("date") var date: String? = null,
    @get:PropertyName("logs") @set:PropertyName("logs") var logs: ArrayList<Logs>? = null,
    @get:PropertyName("type") @set:PropertyName("type") var type: String? = null,
    @get:PropertyName("plan_id") @set:PropertyName("plan_id") var plan_id: String? = null
) : Model() {
    val documentId: String?
        @Exclude get() = docId
}

/**
 * One drink: when, and how much in ml.
 */
data class Logs(
    @get:PropertyName("time") @set:PropertyName("time") var time: Timestamp? = null,
    @get:PropertyName("value") @set:PropertyName("value") var value: Double? = null
)

/**
 * Water drunk on a day (ml), in the water aggregate keyed by yyyyMMdd.
 */
data class WaterAggregate(
    @get:PropertyName("total") @set:PropertyName("total") var total: Double = 0.0
) : Model()

/**
 * The water goal of a plan day (ml), keyed by "<week>_<day index>".
 */
data class WaterTarget(
    @get:PropertyName("total") @set:PropertyName("total") var total: Int = 0
) : Model()
