/*
 * Draws ProgressionMeasurementCell cards through one delegate, set up by orientation and by
 * whether adding a measurement is allowed, plus a delegate for the empty card. setData drops null
 * entries before showing the list, so no null cell reaches a delegate.
 */
package com.seltafen.fitness.modules.progress.adapter

import com.seltafen.fitness.modules.progress.adapter.delegate.measurementProgressionDelegate
import com.seltafen.fitness.modules.progress.adapter.delegate.progressionEmptyCardDelegate
import com.seltafen.fitness.modules.progress.cell.ProgressionMeasurementCell
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * Measurement progression cards, as a carousel (isHorizontal) or a list.
 */
class MeasurementProgressionAdapter(
    listener: MeasurementInteractionListener,
    addMeasurementAllow: Boolean,
    isHorizontal: Boolean = false
) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(measurementProgressionDelegate(isHorizontal, addMeasurementAllow, listener))
            .addDelegate(progressionEmptyCardDelegate())
        items = emptyList()
    }

    fun setData(cells: List<Cell?>) {
        items = cells.filterNotNull()
        notifyDataSetChanged()
    }

    /**
     * The two default methods forward to onTileClicked and onAddClicked, so an implementer needs
     * only those two. Overriding a default changes just that one call.
     */
    interface MeasurementInteractionListener {
        fun onTileClicked(value: ProgressionMeasurementCell)
        fun onAddClicked(measurement: ProgressionMeasurementCell)
        fun onMeasurementClick(cell: ProgressionMeasurementCell) = onTileClicked(cell)
        fun onAddMeasurementClick(cell: ProgressionMeasurementCell) = onAddClicked(cell)
    }
}
