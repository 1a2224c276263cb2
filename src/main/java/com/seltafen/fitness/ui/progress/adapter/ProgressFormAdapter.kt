/*
 * Renders the measurement form with three delegates: the comparison header, input rows wired to
 * the form listener, and separator rows. setData replaces all rows.
 */
package com.seltafen.fitness.ui.progress.adapter

import com.seltafen.fitness.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.checkin.adapter.delegates.checkInComparisonHeaderDelegate
import com.seltafen.fitness.ui.genericCells.UserInputSeparatorCell
import com.seltafen.fitness.ui.genericDelegates.CellFormInputDelegate
import com.seltafen.fitness.ui.genericDelegates.FormCellListener
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

/**
 * The measurement entry form: a header, then one input per measurement, each followed by a divider.
 */
class ProgressFormAdapter(listener: FormCellListener) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(checkInComparisonHeaderDelegate())
            .addDelegate(CellFormInputDelegate(listener))
            .addDelegate(adapterDelegateLayoutContainer<UserInputSeparatorCell, Cell>(R.layout.line_seperator_layout) {})
        // Starts with no rows until setData supplies them.
        items = emptyList()
    }

    fun setData(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }
}
