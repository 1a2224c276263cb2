/*
 * Row showing a food's macro contents from the given Macros.
 */
package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.Macros

class NutritionContentsCell(val macros: Macros) : Cell
