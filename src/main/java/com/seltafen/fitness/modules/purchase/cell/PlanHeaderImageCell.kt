/*
 * Row data holding the image URL for the plan header banner.
 */
package com.seltafen.fitness.modules.purchase.cell

import com.seltafen.fitness.ui.cell.Cell

data class PlanHeaderImageCell(var imageUrl : String) : Cell
