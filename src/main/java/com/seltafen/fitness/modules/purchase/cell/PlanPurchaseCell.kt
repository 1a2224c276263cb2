package com.seltafen.fitness.modules.purchase.cell

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.PackWrap

/**
 * A plan (pack) with the price options offered for it. fillWidth stretches a lone plan across a
 * carousel.
 */
data class PlanPurchaseCell(val packWrap: PackWrap, var planOptions: List<PlanOptionsCell>?) : Cell {
    var fillWidth: Boolean = false
}
