package com.seltafen.fitness.modules.workout.utils;

/**
 * Workout intensity as stored in Workout.intensity. Java, so callers may use value or getValue().
 */
public enum WorkoutIntensityType {
    LOW("low"),
    MODERATE("medium"),
    HIGH("high");

    private final String value;

    WorkoutIntensityType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
