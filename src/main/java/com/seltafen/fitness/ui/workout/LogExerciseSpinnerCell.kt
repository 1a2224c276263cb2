package com.seltafen.fitness.ui.workout

/**
 * An exercise option of the log editor's picker; the spinner shows its name.
 */
data class LogExerciseSpinnerCell(val id: String, val name: String) {
    override fun toString(): String = name
}
