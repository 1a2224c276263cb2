/*
 * Wraps one Ingredients value with row flags; columnEnabled starts true, the others false.
 */
package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.Ingredients

class IngredientsContentCell(
    val ingredients: Ingredients,
    var firstElement: Boolean = false,
    var isDefaultServing: Boolean = false,
    var columnEnabled: Boolean = true
) : Cell
