package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell

/**
 * One bullet point of a product's details.
 */
class UnorderedPointDetailsCell(val detail: String) : Cell
