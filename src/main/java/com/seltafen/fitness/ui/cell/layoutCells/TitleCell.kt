/*
 * A list cell carrying a TitleModel for the delegate that renders it.
 */
package com.seltafen.fitness.ui.cell.layoutCells

import com.seltafen.fitness.support.model.layoutModels.TitleModel
import com.seltafen.fitness.ui.cell.Cell

class TitleCell(val titleModel: TitleModel) : Cell
