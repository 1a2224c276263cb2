package com.seltafen.fitness.modules.home

object HomeDataUtils {

    /**
     * The workout types a home card can show; value is the type stored on the workout. NOT_ASSIGNED
     * and NO_WORKOUT are the placeholders of a day without a workout.
     */
    enum class WorkoutTypes(val value: String) {
        WORKOUT("workout"),
        CARDIO("cardio"),
        REST("rest"),
        YOGA("yoga"),
        BREATH("breath"),
        MOBILITY("mobility"),
        FLEXIBILITY("flexibility"),
        NOT_ASSIGNED("not_assigned"),
        NO_WORKOUT("no_workout")
    }
}
