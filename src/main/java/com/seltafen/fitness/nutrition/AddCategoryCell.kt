package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell

/**
 * The "add a meal category" row at the end of the day log.
 */
class AddCategoryCell : Cell
