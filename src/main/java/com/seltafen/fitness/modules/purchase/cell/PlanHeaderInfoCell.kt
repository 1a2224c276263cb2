package com.seltafen.fitness.modules.purchase.cell

import com.seltafen.fitness.ui.cell.Cell

/**
 * Title and description of the plan on its detail screen.
 */
data class PlanHeaderInfoCell(val title: String, val description: String) : Cell
