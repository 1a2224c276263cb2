package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.google.firebase.Timestamp
import com.google.firebase.firestore.PropertyName

/**
 * A user's record of one workout on one day: its logs keyed by "<exercise path>:group<n>[:<i>]",
 * totals, heart rate and feedback. workoutId is "<dayId>:<workout id>".
 */
data class WorkoutDayWise(
    @get:PropertyName("workoutId") @set:PropertyName("workoutId") var workoutId: String = "",
    @get:PropertyName("plan_id") @set:PropertyName("plan_id") var plan_id: String? = null,
    @get:PropertyName("type") @set:PropertyName("type") var type: String? = null,
    @get:PropertyName("source") @set:PropertyName("source") var source: String? = null,
    @get:PropertyName("log") @set:PropertyName("log") var log: HashMap<String, ArrayList<WorkoutLog>>? = null,
    @get:PropertyName("date") @set:PropertyName("date") var date: Timestamp? = null,
    @get:PropertyName("start_time") @set:PropertyName("start_time") var start_time: Timestamp? = null,
    @get:PropertyName("end_time") @set:PropertyName("end_time") var end_time: Timestamp? = null,
    @get:PropertyName("avg_hr") @set:PropertyName("avg_hr") var avg_hr: Int = 0,
    @get:PropertyName("min_hr") @set:PropertyName("min_hr") var min_hr: Int = 0,
    @get:PropertyName("max_hr") @set:PropertyName("max_hr") var max_hr: Int = 0,
    @get:PropertyName("cals") @set:PropertyName("cals") var cals: Int = 0,
    @get:PropertyName("exCount") @set:PropertyName("exCount") var exCount: Int = 0,
    @get:PropertyName("completed") @set:PropertyName("completed") var completed: Int = 0,
    @get:PropertyName("duration") @set:PropertyName("duration") var duration: Int = 0,
    @get:PropertyName("is_complete") @set:PropertyName("is_complete") var is_complete: Boolean = false,
    @get:PropertyName("feedback") @set:PropertyName("feedback") var feedback: Int = 0,
    @get:PropertyName("notes") @set:PropertyName("notes") var notes: String = "",
    @get:PropertyName("meta") @set:PropertyName("meta") var meta: Workout? = null
) : Model()
