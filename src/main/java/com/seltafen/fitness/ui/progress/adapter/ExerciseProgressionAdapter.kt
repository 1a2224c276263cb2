/*
 * Shows exercise progression cards and an empty-state card, each drawn by its own delegate.
 * setData drops null cells before showing the rest.
 */
package com.seltafen.fitness.ui.progress.adapter

import com.seltafen.fitness.modules.progress.adapter.delegate.progressionEmptyCardDelegate
import com.seltafen.fitness.modules.progress.cell.ProgressionExerciseCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.progress.adapter.delegate.exerciseProgressionDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * Exercise progression cards, as a carousel (isHorizontal) or a list.
 */
class ExerciseProgressionAdapter(
    listener: ExerciseInteractionListener,
    isHorizontal: Boolean = false
) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(exerciseProgressionDelegate(isHorizontal, listener))
            .addDelegate(progressionEmptyCardDelegate())
        items = emptyList()
    }

    fun setData(cells: List<Cell?>) {
        // Removing nulls shifts positions: [a, null, b] shows a at 0 and b at 1.
        items = cells.filterNotNull()
        notifyDataSetChanged()
    }

    interface ExerciseInteractionListener {
        fun onTileClicked(exercise: ProgressionExerciseCell, selectedType: String?)
        fun onBookmarkClicked(exercise: ProgressionExerciseCell)
        /**
         * By default this forwards to onTileClicked with the exercise's own type, so one
         * implementation serves both paths.
         */
        fun onExerciseClicked(cell: ProgressionExerciseCell) = onTileClicked(cell, cell.exercise.type)
    }
}
