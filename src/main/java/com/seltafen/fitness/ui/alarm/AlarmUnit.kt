package com.seltafen.fitness.ui.alarm

/**
 * One point in time at which an alarm fires.
 */
data class AlarmUnit(val timeInMillis: Long)
