package com.seltafen.fitness.modules.home.model

import com.seltafen.repository.data.Macros
import com.seltafen.repository.data.Meals

/**
 * A meal of the day with its macro targets (meals) and the day's logged totals (nutritionProgress).
 */
data class NutritionModel(
    val title: String,
    val meals: Meals?,
    val nutritionProgress: Macros? = null
)
