package com.seltafen.repository.data;

/**
 * Questionnaire question types. Java, so callers may use value or getValue().
 */
public enum QuestionType {
    SINGLE_SELECT("single_select"),
    MULTI_SELECT("multi_select"),
    PROFILE("profile"),
    BMR("bmr"),
    MEASURABLES("measurements"),
    SCALE("scale"),
    FREE_TEXT("free_text"),
    PHOTOS("photos"),
    START_DATE("start_date");

    private final String value;

    QuestionType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
