/*
 * Holds a title row; prepTime is nullable but defaults to 0.
 */
package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell

class IngredientsTitleCell(val title: String, var firstElement: Boolean = false, var prepTime : Long? = 0) :
    Cell
