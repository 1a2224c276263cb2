/*
 * Shows the intro screen's program rail with one delegate, which reports taps to IntroAdapter's
 * programs listener.
 */
package com.seltafen.fitness.intro.adapters

import com.seltafen.fitness.intro.delegates.IntroProgramItemDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The programs rail of the intro screen.
 */
class IntroProgramsAdapter(onIntroProgramsListener: IntroAdapter.OnIntroProgramsListener) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(IntroProgramItemDelegate(onIntroProgramsListener))
    }

    /**
     * The only way the rail's cells are set; it redraws all of them with no diffing.
     */
    fun setData(cells: List<Cell>) {
        setItems(cells)
        notifyDataSetChanged()
    }
}
