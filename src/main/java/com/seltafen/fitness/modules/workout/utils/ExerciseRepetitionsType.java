package com.seltafen.fitness.modules.workout.utils;

/**
 * How an exercise's values or weights are given: one for all sets, one per set, or a min-max range. Java, so callers may use value or getValue().
 */
public enum ExerciseRepetitionsType {
    FIXED("fixed"),
    PERSET("sets"),
    RANGE("range");

    private final String value;

    ExerciseRepetitionsType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
