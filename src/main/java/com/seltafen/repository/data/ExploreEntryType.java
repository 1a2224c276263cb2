package com.seltafen.repository.data;

/**
 * Types of explore entries; value is the stored type key. Java, so callers may use value or
 * getValue().
 */
public enum ExploreEntryType {
    WORKOUTS("workouts", "Workouts"),
    FOOD_RECIPES("foodRecipes", "Recipes"),
    MEAL_PLANS("mealPlans", "Meal Plans"),
    RESOURCES("resources", "Resources"),
    MEAL_SCHEDULE("mealSchedules", "Meal Schedules"),
    SCHEDULES("schedules", "Schedules");

    private final String value;
    private final String displayValue;

    ExploreEntryType(String value, String displayValue) {
        this.value = value;
        this.displayValue = displayValue;
    }

    public String getValue() {
        return value;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
