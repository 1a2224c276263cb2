/*
 * Renders a plan's detail list with four delegates, one for each section type: header image,
 * header info, bullets and purchase options. Back taps and option choices reach the listener, and
 * setData replaces the whole list.
 */
package com.seltafen.fitness.ui.planpurchase.adapter

import com.seltafen.fitness.modules.purchase.cell.PlanOptionsCell
import com.seltafen.fitness.modules.purchase.delegate.PlanDetailBulletDelegate
import com.seltafen.fitness.modules.purchase.delegate.PlanDetailHeaderImageDelegate
import com.seltafen.fitness.modules.purchase.delegate.PlanDetailHeaderInfoDelegate
import com.seltafen.fitness.modules.purchase.delegate.PlanDetailOptionDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The sections of one plan's detail screen.
 */
class PlanDetailAdapter(listener: PackDetailInteractionListener) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(PlanDetailHeaderImageDelegate(listener::onBackClicked))
            .addDelegate(PlanDetailHeaderInfoDelegate())
            .addDelegate(PlanDetailBulletDelegate())
            .addDelegate(PlanDetailOptionDelegate(packOptionSelectedReference(listener)))
        items = emptyList()
    }

    fun setData(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }

    interface PackDetailInteractionListener {
        fun onBackClicked()
        /**
         * Gets both the row's cell and the option chosen in it.
         */
        fun onPackOptionSelected(cell: Cell, option: PlanOptionsCell)
    }
}
