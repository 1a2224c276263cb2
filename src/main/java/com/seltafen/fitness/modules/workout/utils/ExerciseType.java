package com.seltafen.fitness.modules.workout.utils;

/**
 * How an exercise is logged (ExerciseMeta.ref_type). Java, so callers may use value or getValue().
 */
public enum ExerciseType {
    REPS("reps"),
    REPS_W_WEIGHT("reps_w_weight"),
    DURATION("duration");

    private final String value;

    ExerciseType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
