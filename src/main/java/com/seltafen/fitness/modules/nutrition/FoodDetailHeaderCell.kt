package com.seltafen.fitness.modules.nutrition

import com.seltafen.fitness.ui.cell.Cell

/**
 * Title, description and cooking duration at the top of a food or supplement detail.
 */
class FoodDetailHeaderCell(val header: String?, val desc: String?, val duration: Long? = null) : Cell
