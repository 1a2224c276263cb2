package com.seltafen.fitness.modules.home.cell.homeActivity

/**
 * Where a placeholder workout card leads: workouts to explore now or later, or a program.
 */
enum class WO_REDIRECTION {
    WORKOUT,
    WORKOUT_FUTURE,
    PROGRAM,
    PROGRAM_FUTURE
}
