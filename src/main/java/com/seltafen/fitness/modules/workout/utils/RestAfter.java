package com.seltafen.fitness.modules.workout.utils;

/**
 * Whether a group's rest comes after each exercise or after each set. Java, so callers may use value or getValue().
 */
public enum RestAfter {
    EXERCISE("exercise"),
    SET("set");

    private final String value;

    RestAfter(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
