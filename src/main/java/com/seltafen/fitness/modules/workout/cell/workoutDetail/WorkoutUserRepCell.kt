/*
 * Cell model for one exercise row: display strings, an exercise reference, lists of reps, weights
 * and durations, and its position in a WOGroup.
 */
package com.seltafen.fitness.modules.workout.cell.workoutDetail

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.WOGroup

/**
 * Only the last three parameters have defaults, so callers must pass every other value, including
 * all the lists.
 */
class WorkoutUserRepCell(
        val thumbnail: String?, val name: String?, val exerciseType: String?,
        val repetitions: String?, val weightRepetition: String?, val suffix: String?,
        val exerciseRef: String, val repsList: List<Int>, val weightList: List<Double>, val durationList: List<Int>, val altNames: List<String>, val refTypes: List<String>, val groupIndex: Int,
        val lastGroupIndex: Boolean = false, val group: WOGroup? = null, val exIndexInGroup: Int = 0) : Cell
