package com.seltafen.fitness.nutrition

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.UserFoodItemWrap

/**
 * A food of the user's own; servingTag, when set, is shown instead of the stored serving label.
 */
class MyFoodItemCell(
    val userFoodItem: UserFoodItemWrap,
    var quantity: Double = 0.0,
    val servingTag: String? = null
) : Cell
