package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate

/**
 * Tap on the log editor's "add a set" row.
 */
interface OnAddSetClickListener {
    fun onAddSet()
}
