/*
 * Section header of the custom food form; desc defaults to empty.
 */
package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell

class CustomMealHeaderCell(val title: String, var desc: String = "") : Cell
