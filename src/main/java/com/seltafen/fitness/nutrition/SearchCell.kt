package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell

/**
 * "Search for <query>" button after the local matches.
 */
class SearchCell(val query: String) : Cell
