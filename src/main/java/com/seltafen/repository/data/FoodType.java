package com.seltafen.repository.data;

/**
 * Where a food comes from (its dtype). Java, so callers may use value or getValue().
 */
public enum FoodType {
    RECIPE("recipe"),
    MANUAL("manual"),
    LIBRARY("library"),
    FDC("fdc"),
    NUTRITIONIX("nutritionix");

    private final String value;

    FoodType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
