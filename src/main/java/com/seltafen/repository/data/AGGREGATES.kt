package com.seltafen.repository.data

/**
 * Document ids of the active plan's aggregate subcollection.
 */
enum class AGGREGATES(val value: String) {
    WORKOUT("workout"),
    REMINDERS("reminders"),
    MEASUREMENTS("measurements"),
    WATER("water"),
    NUTRITION("nutrition"),
    ACTIVITY("activity"),
    EXERCISE("exercise"),
    OD_WORKOUT("od_workout"),
    CHECK_INS("checkins")
}

/**
 * Target document ids of the same subcollection; they must differ from every AGGREGATES value.
 */
enum class AGGREGATES_TARGET(val value: String) {
    WORKOUT("workout_target"),
    NUTRITION("nutrition_target"),
    WATER("water_target"),
    ACTIVITY("activity_target")
}
