/*
 * Renders the exercise picker through header, exercise and rest delegates. Exercise and rest rows
 * share one click lambda into OnCellSelectListener, and exercise rows also report info and note
 * taps to ExPickerItemListener. The adapter starts empty until setData is called.
 */
package com.seltafen.fitness.ui.workout

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The live workout's exercise picker: the header, exercise and rest rows.
 */
class ExPickerAdapter(
    cellSelectListener: OnCellSelectListener,
    itemListener: ExPickerItemListener
) : ListDelegationAdapter<List<Cell>>() {

    init {
        val onCellClick: (Cell) -> Unit = { cellSelectListener.onCellSelected(it) }
        delegatesManager.addDelegate(ExPickerHeaderDelegate())
            .addDelegate(ExPickerItemDelegate(onCellClick, itemListener))
            .addDelegate(ExPickerRestDelegate(onCellClick))
        items = emptyList()
    }

    fun setData(list: List<Cell>) {
        items = list
        notifyDataSetChanged()
    }
}
