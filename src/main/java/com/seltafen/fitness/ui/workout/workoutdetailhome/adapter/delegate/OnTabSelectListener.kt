package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate

/**
 * Tab picked in the stats row of a finished workout.
 */
interface OnTabSelectListener {
    fun onTabSelected(tabId: Int)

    companion object {
        const val EXERCISES = 1
        const val REP_N_WEIGHT = 2
    }
}
