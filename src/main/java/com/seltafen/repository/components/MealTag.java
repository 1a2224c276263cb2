package com.seltafen.repository.components;

/**
 * One meal category of the meal-categories tag. toString gives the label, which the category
 * spinner shows.
 */
public class MealTag {
    private final String key;
    private final String label;
    private final boolean appEnabled;
    private final int order;

    public MealTag(String key, String label, boolean appEnabled, int order) {
        this.key = key;
        this.label = label;
        this.appEnabled = appEnabled;
        this.order = order;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public boolean isAppEnabled() {
        return appEnabled;
    }

    public int getOrder() {
        return order;
    }

    @Override
    public String toString() {
        return label;
    }
}
