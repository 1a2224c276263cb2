// Stand-in for com.google.android.gms.fitness.data.Value (Google Fit): one field's value in a data point.
package com.google.android.gms.fitness.data;

public final class Value {
    private final Number value;

    Value(Number value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
