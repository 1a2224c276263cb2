/*
 * Builds exercise card cells for alternative exercises and turns repetition and weight metadata
 * into display strings. makeExerciseCardCell first fills a blank type or weight_type from the
 * primary exercise, so getRepetition and getWeights can still choose a layout for an alternative
 * that lacks its own. Both formatters match the type against ExerciseRepetitionsType FIXED, PERSET
 * or RANGE. They return null for any other type or when the list is null.
 */
package com.seltafen.fitness.modules.workout.cell.workoutDetail

import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.roundToDecimalForth
import com.seltafen.repository.util.UnitUtils.toRequiredUnit
import com.seltafen.repository.core.ExerciseData
import com.seltafen.repository.data.ExerciseMeta
import com.seltafen.repository.util.UnitUtils

fun makeExerciseCardCell(
    groupIndex: Int,
    exerciseIndex: Int,
    primaryExerciseMeta: ExerciseMeta,
    altExData: ExerciseData,
    selected: Boolean
): WorkoutDetailCardExerciseCell {
    val exDetail = altExData.exWrap.exDetail
    val exMeta = altExData.exMeta
    // "none" means no side and becomes an empty string; otherwise a null side in the metadata
    // falls back to the detail's side.
    val side = if (exMeta.side == "none") "" else exMeta.side ?: exDetail.side
    if (exMeta.type.isNullOrEmpty()) {
        exMeta.type = primaryExerciseMeta.type
    }
    if (exMeta.weight_type.isNullOrEmpty()) {
        exMeta.weight_type = primaryExerciseMeta.weight_type
    }

    val thumbnail = exDetail.thumbnail
    val name = exDetail.nameLocalized
    val exerciseType = exMeta.ref_type ?: ""
    // An empty or missing ref_type takes the primary's, so the card still shows a type.
    val exerciseTypeFinal = if (exerciseType.isEmpty()) primaryExerciseMeta.ref_type else exerciseType
    val reps = getRepetition(exMeta)
    val weightRep = getWeights(exMeta)

    // Alternative cards show no bars or alternatives of their own; only the selected flag comes
    // from the caller.
    return WorkoutDetailCardExerciseCell(
        thumbnail = thumbnail,
        name = name,
        exerciseType = exerciseTypeFinal,
        repetitions = reps,
        weightRepetition = weightRep,
        side = side,
        exerciseRef = altExData.exWrap.remotePath,
        groupIndex = groupIndex,
        exerciseIndex = exerciseIndex,
        showBottomBar = false,
        showTopBar = false,
        showAlts = false,
        showSelected = selected,
        altExData = altExData
    )
}

fun getRepetition(exercise: ExerciseMeta): String? {
    var repetitions: String? = null
    when (exercise.type) {
        com.seltafen.fitness.modules.workout.utils.ExerciseRepetitionsType.FIXED.value -> {
            // FIXED shows only the first value, e.g. [10, 12] gives "10".
            repetitions = exercise.values?.get(0)?.toString()
        }

        com.seltafen.fitness.modules.workout.utils.ExerciseRepetitionsType.PERSET.value -> {
            // PERSET shows every value, e.g. [10, 8, 6] gives "10, 8, 6".
            repetitions = exercise.values?.joinToString(", ")
        }

        com.seltafen.fitness.modules.workout.utils.ExerciseRepetitionsType.RANGE.value -> {
            // RANGE needs at least two values and shows only the first two, e.g. [8, 12, 15] gives
            // "8 - 12".
            repetitions = exercise.values?.subList(0, 2)?.joinToString(" - ")
        }
    }

    return repetitions
}

/**
 * Uses the same three layouts as getRepetition, keyed on weight_type, but first converts each
 * weight with toRequiredUnit for the weight unit and formats it before joining.
 */
fun getWeights(exercise: ExerciseMeta): String? {
    var weightRep: String? = null
    when (exercise.weight_type) {
        com.seltafen.fitness.modules.workout.utils.ExerciseRepetitionsType.FIXED.value -> {
            // Format the weight values
            weightRep = exercise.weights?.get(0)?.let {
                val weightValue = it
                val weightUnit = UnitUtils.UnitMap.WEIGHT
                val weightUnitValue = toRequiredUnit(weightValue, weightUnit)
                weightUnitValue.roundToDecimalForth().format(2)
            }

        }

        com.seltafen.fitness.modules.workout.utils.ExerciseRepetitionsType.PERSET.value -> {
            weightRep = exercise.weights?.joinToString(", ") {
                val weightValue = it
                val weightUnit = UnitUtils.UnitMap.WEIGHT
                val weightUnitValue = toRequiredUnit(weightValue, weightUnit)
                weightUnitValue.roundToDecimalForth().format(2)
            }
        }

        com.seltafen.fitness.modules.workout.utils.ExerciseRepetitionsType.RANGE.value -> {
            weightRep = exercise.weights?.subList(0, 2)?.joinToString(" - ") {
                val weightValue = it
                val weightUnit = UnitUtils.UnitMap.WEIGHT
                val weightUnitValue = toRequiredUnit(weightValue, weightUnit)
                weightUnitValue.roundToDecimalForth().format(2)
            }
        }
    }
    return weightRep
}
