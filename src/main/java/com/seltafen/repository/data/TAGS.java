package com.seltafen.repository.data;

/**
 * Document ids of the tags collection used by nutrition. Java, so callers may use value or getValue().
 */
public enum TAGS {
    SERVING("serving"),
    MEAL_CATEGORIES("meal_categories"),
    SUPPLEMENT_CATEGORIES("supplement_categories"),
    SIDES("sides");

    private final String value;

    TAGS(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
