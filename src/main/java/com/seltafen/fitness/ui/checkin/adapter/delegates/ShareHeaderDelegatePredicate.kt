/*
 * Matches only MeasurementHeaderCell items and ignores the list and position, so a delegate using
 * it claims every such cell.
 */
package com.seltafen.fitness.ui.checkin.adapter.delegates

import com.seltafen.fitness.modules.checkin.delegate.MeasurementHeaderCell
import com.seltafen.fitness.ui.cell.Cell

internal object ShareHeaderDelegatePredicate : (Cell, List<Cell>, Int) -> Boolean {
    override fun invoke(headerDataCell: Cell, items: List<Cell>, position: Int) =
        headerDataCell is MeasurementHeaderCell
}
