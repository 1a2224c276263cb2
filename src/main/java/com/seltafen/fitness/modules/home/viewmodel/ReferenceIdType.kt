package com.seltafen.fitness.modules.home.viewmodel

/**
 * The sources the home day list is built from.
 */
enum class ReferenceIdType {
    WEEK_REFERENCE,
    NUTRITION_PROGRESS_REFERENCE,
    WATER_AGGREGATE_REFFERENCE,
    WORKOUT_PROGRESS_REFERENCE,
    OD_WORKOUT_PROGRESS_REFERENCE,
    LIVE_SESSION_BOOKING_REFERENCE
}
