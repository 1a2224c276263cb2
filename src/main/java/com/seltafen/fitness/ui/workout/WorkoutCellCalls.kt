/*
 * Each function takes a workout cell as an argument and returns the result of calling the
 * extension of the same name on that cell. Inside each body the call uses receiver syntax, so it
 * resolves to the extension and not back to the enclosing function.
 */
package com.seltafen.fitness.ui.workout

import android.content.Context

// The cell helpers of WorkoutCellsKt.kt in the call form the live workout screens use.

fun isAmrap(cell: BaseExCell): Boolean = cell.isAmrap()

fun isEmom(cell: BaseExCell): Boolean = cell.isEmom()

fun isDuration(cell: ExerciseCell): Boolean = cell.isDuration()

fun getDuration(cell: ExerciseCell): Int = cell.getDuration()

fun getAmrapDuration(cell: ExerciseCell): Int = cell.getAmrapDuration()

fun getEmomDuration(cell: ExerciseCell): Int = cell.getEmomDuration()

fun isFirstExerciseInGroup(cell: ExerciseCell): Boolean = cell.isFirstExerciseInGroup()

fun consideredDuration(cell: RestCell): Int = cell.consideredDuration()

fun primaryText(cell: ExerciseCell): String = cell.primaryText()

fun secondaryText(cell: ExerciseCell): String = cell.secondaryText()

fun primaryWt(cell: ExerciseCell): String = cell.primaryWt()

fun secondaryWt(cell: ExerciseCell): String = cell.secondaryWt()

fun defaultRepForLogging(cell: ExerciseCell): Int = cell.defaultRepForLogging()

fun defaultWeightForLogging(cell: ExerciseCell, defaultValue: Double): Double =
    cell.defaultWeightForLogging(defaultValue)

/**
 * The two buildSpeech overloads are chosen by the argument's static type, ExerciseCell or
 * CardioCell.
 */
fun buildSpeech(cell: ExerciseCell, app: Context): String = cell.buildSpeech(app)

fun buildSpeech(cell: CardioCell, app: Context): String = cell.buildSpeech(app)
