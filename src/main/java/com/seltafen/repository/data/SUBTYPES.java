package com.seltafen.repository.data;

/**
 * Sub types of profile and measurable questions. Java, so callers may use value or getValue().
 */
public enum SUBTYPES {
    NAME("name"),
    GENDER("gender"),
    DOB("dob"),
    HEIGHT("height"),
    WEIGHT("weight"),
    BODY_FAT("body_fat"),
    HIPS("hips"),
    WAIST("waist"),
    NECK("neck"),
    BMR_ACTIVITY("bmr_activity"),
    BMR_DIET("bmr_diet"),
    BMR_GOAL("bmr_goal");

    private final String value;

    SUBTYPES(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
