/*
 * Shows a list of alternative exercise cards using a delegation adapter whose single registered
 * delegate renders each cell. Callers pass a new list to submit, and the AsyncListDiffer compares
 * it with the current one on a background thread before dispatching updates.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter

import androidx.recyclerview.widget.DiffUtil
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardExerciseCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate.WorkoutDetailCardExerciseDelegate
import com.hannesdorfmann.adapterdelegates4.AsyncListDifferDelegationAdapter

class AlternateExercisesAdapter(
    onExerciseClick: (WorkoutDetailCardExerciseCell) -> Unit,
    diffCallback: DiffUtil.ItemCallback<Cell> = AlternateExerciseDiffCallback(),
) : AsyncListDifferDelegationAdapter<Cell>(diffCallback) {

    init {
        // Only one delegate is registered, so every submitted cell must be one that this delegate
        // accepts.
        delegatesManager.addDelegate(WorkoutDetailCardExerciseDelegate(onExerciseClick, null))
    }

    fun submit(list: List<Cell>) {
        // Setting items hands the list to the AsyncListDiffer rather than notifying the adapter
        // directly.
        items = list
    }

    /**
     * Both checks use equality, so a cell whose data changed is treated as one item removed and
     * another inserted, not as one item updated.
     */
    class AlternateExerciseDiffCallback : DiffUtil.ItemCallback<Cell>() {
        override fun areItemsTheSame(
            oldItem: Cell,
            newItem: Cell
        ): Boolean {
            return oldItem == newItem
        }

        override fun areContentsTheSame(
            oldItem: Cell,
            newItem: Cell
        ): Boolean {
            return oldItem == newItem
        }

    }
}
