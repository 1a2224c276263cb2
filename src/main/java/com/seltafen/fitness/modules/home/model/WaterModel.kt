package com.seltafen.fitness.modules.home.model

/**
 * The day's water: waterProgressQuantity drunk so far and totalWaterQuantity the goal; the goal is
 * shown only when showGoal.
 */
class WaterModel(
    val title: String,
    val waterProgressQuantity: Double?,
    val totalWaterQuantity: Double?,
    showGoal: Boolean
) {
    val waterRequired: Boolean = showGoal
}
