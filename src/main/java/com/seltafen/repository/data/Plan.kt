package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.seltafen.fitness.support.helper.DateHelper
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.PropertyName

/**
 * A plan of the user's plans collection. startDate and tstart are yyyyMMdd; durations are days.
 * wom and mlm map a workout or meal master id to the day ranges it covers.
 */
data class Plan(
    @get:PropertyName("start_date") @set:PropertyName("start_date") var startDate: String? = null,
    @get:PropertyName("tstart") @set:PropertyName("tstart") var tstart: String? = null,
    @get:PropertyName("duration") @set:PropertyName("duration") var planDuration: Int? = null,
    @get:PropertyName("duration_type") @set:PropertyName("duration_type") var durationType: String? = null,
    @get:PropertyName("subs_duration") @set:PropertyName("subs_duration") var subs_duration: Int? = null,
    @get:PropertyName("subs_duration_type") @set:PropertyName("subs_duration_type") var subs_duration_type: String? = null,
    @get:PropertyName("name") @set:PropertyName("name") var name: String? = null,
    @get:PropertyName("state") @set:PropertyName("state") var planState: String? = null,
    @get:PropertyName("weeks") @set:PropertyName("weeks") var weeks: List<DocumentReference>? = null,
    @get:PropertyName("wom") @set:PropertyName("wom") var wom: HashMap<String, List<Range>>? = null,
    @get:PropertyName("mlm") @set:PropertyName("mlm") var mlm: HashMap<String, List<Range>>? = null
) : Model()

/**
 * Days a master covers: from day index s for d days, starting at its own day o. A range with t
 * set is a placeholder and is skipped for workouts.
 */
data class Range(
    @get:PropertyName("s") @set:PropertyName("s") var s: Int = 0,
    @get:PropertyName("d") @set:PropertyName("d") var d: Int? = null,
    @get:PropertyName("o") @set:PropertyName("o") var o: Int? = null,
    @get:PropertyName("t") @set:PropertyName("t") var t: Boolean? = null
)

/**
 * A master placed on the plan: its id, first day index, number of days and the master day it
 * starts on.
 */
data class MasterInfo(val id: String, val start: Int, val duration: Int, val offset: Int)

/**
 * The subscription duration, else the plan duration.
 */
fun Plan.preferredPlanDuration(): Int? = subs_duration ?: planDuration

/**
 * Days that can be paged on the home screen: the preferred duration, else 7 per week.
 */
fun Plan.pageableDuration(): Int = preferredPlanDuration() ?: ((weeks?.size ?: 0) * 7)

@JvmName("pageableDurationOf")
fun pageableDuration(plan: Plan): Int = plan.pageableDuration()

/**
 * Last day of the plan (yyyyMMdd): start plus the pageable days less one.
 */
fun Plan.planEndDate(): String =
    DateHelper.parseDate(DateHelper.addDays(startDate!!, pageableDuration() - 1), "yyyyMMdd")

/**
 * Last day that can still be logged, or null without a start date.
 */
fun Plan.planLoggableEndDate(): String? = if (startDate.isNullOrEmpty()) null else planEndDate()

@JvmName("planLoggableEndDateOf")
fun planLoggableEndDate(plan: Plan): String? = plan.planLoggableEndDate()
