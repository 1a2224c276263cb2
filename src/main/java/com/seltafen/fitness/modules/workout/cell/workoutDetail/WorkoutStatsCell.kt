package com.seltafen.fitness.modules.workout.cell.workoutDetail

import com.google.firebase.Timestamp
import com.seltafen.fitness.ui.cell.Cell

/**
 * Results of a finished workout. feedback is a WorkoutFeedback ordinal; showTabs shows the
 * exercises / reps-and-weights tabs.
 */
class WorkoutStatsCell(
    val date: Timestamp?,
    val duration: Int,
    val cal: Int,
    val avgHeartRate: Int,
    val minHeartRate: Int,
    val maxHeartRate: Int,
    val notes: String,
    val feedback: Int,
    var showTabs: Boolean
) : Cell
