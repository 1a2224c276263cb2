/*
 * Holds one workout's aggregated progress figures as a Model subclass. Every property carries
 * PropertyName on both its getter and its setter, so Firestore reads and writes each value under
 * exactly the quoted key, whatever the Kotlin property is called.
 */
package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.google.firebase.firestore.PropertyName

import java.util.Date

/**
 * No parameter has a default, so all twelve values must be passed whenever an instance is built.
 */
data class WorkoutProgressAggregate(
    @get:PropertyName("cals") @set:PropertyName("cals") var cals: Int,
    @get:PropertyName("avg_hr") @set:PropertyName("avg_hr") var avg_hr: Int,
    @get:PropertyName("max_hr") @set:PropertyName("max_hr") var max_hr: Int,
    @get:PropertyName("min_hr") @set:PropertyName("min_hr") var min_hr: Int,
    @get:PropertyName("exCount") @set:PropertyName("exCount") var exCount: Int,
    @get:PropertyName("duration") @set:PropertyName("duration") var duration: Int,
    @get:PropertyName("completed") @set:PropertyName("completed") var completed: Int,
    @get:PropertyName("is_complete") @set:PropertyName("is_complete") var is_complete: Boolean,

    @get:PropertyName("feedback") @set:PropertyName("feedback") var feedback: Int,
    @get:PropertyName("date") @set:PropertyName("date") var date: Date,
    @get:PropertyName("end_time") @set:PropertyName("end_time") var end_time: Date,
    @get:PropertyName("start_time") @set:PropertyName("start_time") var start_time: Date,

    ) : Model()
