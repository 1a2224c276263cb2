/*
 * Shows workout cards through one WorkoutDelegate, which reports taps to the listener given at
 * construction; setData swaps the whole list and redraws it.
 */
package com.seltafen.fitness.ui.home.cardView.adapter

import com.seltafen.fitness.modules.home.cell.homeActivity.WorkoutCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.home.cardView.adapter.delegate.OnWorkoutDelegateClickListener
import com.seltafen.fitness.ui.home.cardView.adapter.delegate.WorkoutDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * A day's workout and its alternatives, one card each.
 */
class WorkoutListAdapter(listener: OnWorkoutDelegateClickListener) :
    ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(WorkoutDelegate(listener))
    }

    /**
     * A List<WorkoutCell> can be passed where List<Cell> is expected because Kotlin's List is
     * covariant.
     */
    fun setData(cells: List<WorkoutCell>) {
        setItems(cells)
        notifyDataSetChanged()
    }
}
