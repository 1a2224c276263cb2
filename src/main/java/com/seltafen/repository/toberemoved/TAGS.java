package com.seltafen.repository.toberemoved;

/**
 * Document ids of the tags collection. Java, so callers may use value or getValue().
 */
public enum TAGS {
    SERVING("serving"),
    MEASUREMENTS("measurements"),
    TARGETAREAS("target_areas"),
    MEAL_CATEGORIES("meal_categories"),
    UNITS("units"),
    SIDES("sides"),
    WOSUBTYPES("wo_sub_types"),
    DIET_TYPES("diet_types"),
    MUSCLEGROUPS("muscle_groups"),
    EQUIPMENTS("equipments"),
    BODYPARTS("body_parts"),
    PROFILE("profile");

    private final String value;

    TAGS(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
