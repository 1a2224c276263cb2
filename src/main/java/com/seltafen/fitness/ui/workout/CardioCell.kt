package com.seltafen.fitness.ui.workout

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.CardioSegment
import com.seltafen.repository.data.Workout

/**
 * One timed segment of a live cardio workout. type is a CardioHIITType value (empty for LISS),
 * rotationCount the round it belongs to.
 */
class CardioCell(
    val workout: Workout,
    val rotationCount: Int,
    val cardioWorkout: CardioSegment?,
    val type: String
) : Cell
