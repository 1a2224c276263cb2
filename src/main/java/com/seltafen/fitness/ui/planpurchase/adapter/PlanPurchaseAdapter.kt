/*
 * Renders plan cards through one delegate that reports card taps and option choices to the
 * listener; setData swaps the list and redraws it.
 */
package com.seltafen.fitness.ui.planpurchase.adapter

import com.seltafen.fitness.modules.purchase.cell.PlanOptionsCell
import com.seltafen.fitness.modules.purchase.delegate.PlanPurchaseDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The plans on sale; isHorizontal lays them out as carousel cards.
 */
class PlanPurchaseAdapter(listener: PackPurchaseInteractionListener, isHorizontal: Boolean = false) :
    ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(
            PlanPurchaseDelegate(listener::onCellClicked, listener::onPackOptionSelected, isHorizontal)
        )
        items = emptyList()
    }

    fun setData(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }

    interface PackPurchaseInteractionListener {
        fun onCellClicked(cell: Cell)
        /**
         * Gets the plan's cell together with the option picked on it.
         */
        fun onPackOptionSelected(cell: Cell, option: PlanOptionsCell)
    }
}
