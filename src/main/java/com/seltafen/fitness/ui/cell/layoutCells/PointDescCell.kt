package com.seltafen.fitness.ui.cell.layoutCells

import com.seltafen.fitness.support.model.layoutModels.PointDescModel
import com.seltafen.fitness.ui.cell.Cell

/**
 * A numbered point; lastItem hides the divider below it.
 */
class PointDescCell(val pointDescModel: PointDescModel, val lastItem: Boolean = false) : Cell
