package com.seltafen.repository.data;

/**
 * How a logged food is measured: by servings or by serving size. Java, so callers may use value or getValue().
 */
public enum ConsumptionType {
    SERVING("serving"),
    SERVING_SIZE("serving_size");

    private final String value;

    ConsumptionType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
