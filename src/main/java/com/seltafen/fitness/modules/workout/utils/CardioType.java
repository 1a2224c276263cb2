package com.seltafen.fitness.modules.workout.utils;

/**
 * Sub type of a cardio workout: intervals or one steady effort. Java, so callers may use value or getValue().
 */
public enum CardioType {
    HIIT("hiit"),
    LISS("liss");

    private final String value;

    CardioType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
