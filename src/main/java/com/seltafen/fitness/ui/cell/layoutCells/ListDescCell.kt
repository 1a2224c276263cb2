/*
 * A list cell carrying a ListDescModel for the delegate that draws it.
 */
package com.seltafen.fitness.ui.cell.layoutCells

import com.seltafen.fitness.support.model.layoutModels.ListDescModel
import com.seltafen.fitness.ui.cell.Cell

class ListDescCell(val listDescModel: ListDescModel) : Cell
