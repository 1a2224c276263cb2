/*
 * Builds a ListDelegationAdapter whose delegates manager picks a card delegate for each Cell.
 * Clicks and data requests from the nutrition, water, activities and live session cards all funnel
 * into one CellListener. Workout cards report to their own listener. The hosting screen supplies
 * both listeners and pushes each day's cells through setData.
 */
package com.seltafen.fitness.ui.home.cardView.adapter

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.home.cardView.adapter.delegate.ActivitiesDelegate
import com.seltafen.fitness.ui.home.cardView.adapter.delegate.LiveSessionHomeDelegate
import com.seltafen.fitness.ui.home.cardView.adapter.delegate.NutritionDelegate
import com.seltafen.fitness.ui.home.cardView.adapter.delegate.OnWorkoutDelegateClickListener
import com.seltafen.fitness.ui.home.cardView.adapter.delegate.WaterDelegate
import com.seltafen.fitness.ui.home.cardView.adapter.delegate.WorkoutDelegate
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The cards of one home day: workouts, nutrition, water, activities and live sessions.
 */
class HomeCardAdapter(
    cellListener: CellListener,
    onWorkoutDelegateClickListener: OnWorkoutDelegateClickListener
) : ListDelegationAdapter<MutableList<Cell>>() {

    /**
     * Delegates are registered once, at construction, and each claims its own kind of card cell.
     */
    init {
        delegatesManager.addDelegate(WorkoutDelegate(onWorkoutDelegateClickListener))
        delegatesManager.addDelegate(
            NutritionDelegate(
                { cellListener.onCellClick(it) },
                { cellListener.openOnBoardingClick() },
                { cellListener.exploreMealPlanClick() }
            )
        )
        delegatesManager.addDelegate(WaterDelegate { cellListener.onCellClick(it) })
        delegatesManager.addDelegate(
            ActivitiesDelegate({ cellListener.onCellClick(it) }, { cellListener.loadActivityData(it) })
        )
        delegatesManager.addDelegate(LiveSessionHomeDelegate { cellListener.onCellClick(it) })
    }

    /**
     * Swaps in the new list and redraws every card, with no per-item diff.
     */
    fun setData(cells: MutableList<Cell>) {
        setItems(cells)
        notifyDataSetChanged()
    }

    /**
     * onCellClick gets the tapped card's cell, and loadActivityData the activities cell that needs
     * its figures. The other two carry the nutrition card's onboarding and explore meal plan
     * actions.
     */
    interface CellListener {
        fun onCellClick(cell: Cell)
        fun loadActivityData(cell: Cell)
        fun openOnBoardingClick()
        fun exploreMealPlanClick()
    }
}
