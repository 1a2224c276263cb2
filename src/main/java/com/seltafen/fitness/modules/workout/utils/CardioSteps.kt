/*
 * Data class holding a step's name, duration, required suffix and rotation text.
 */
package com.seltafen.fitness.modules.workout.utils

data class CardioSteps(
        val name: String?,
        val duration: Int?,
        val suffix: String,
        val rotationText: String?
)
