package com.seltafen.fitness.modules.home.calendar

/**
 * The colour of a calendar day's dot; the dot lists hold these ordinals.
 */
enum class CalendarDayColors {
    NO_WORKOUT,
    NOT_STARTED,
    NOT_COMPLETED,
    PARTIAL,
    COMPLETED,
    REST_DAY
}
