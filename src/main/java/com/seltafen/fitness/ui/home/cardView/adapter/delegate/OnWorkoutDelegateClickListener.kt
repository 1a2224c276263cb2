/*
 * Callbacks a workout card sends to its screen: the selected workout's model, the card's cell for
 * view more, or a redirection value.
 */
package com.seltafen.fitness.ui.home.cardView.adapter.delegate

import com.seltafen.fitness.modules.home.cell.homeActivity.WO_REDIRECTION
import com.seltafen.fitness.modules.home.cell.homeActivity.WorkoutCell
import com.seltafen.fitness.modules.home.model.WorkoutModel

interface OnWorkoutDelegateClickListener {
    fun onWorkoutSelected(workoutModel: WorkoutModel)
    fun onViewMore(cell: WorkoutCell)
    fun onWorkoutRedirect(redirection: WO_REDIRECTION)
}
