package com.seltafen.fitness.modules.home.calendar.delegates

/**
 * Payload that changes only the selected state of a bound date.
 */
data class DateSelectionData(val isSelected: Boolean)
