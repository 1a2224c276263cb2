// Stand-in for com.google.android.gms.fitness.data.DataPoint (Google Fit): the values recorded at one time.
package com.google.android.gms.fitness.data;

import java.util.Map;

public final class DataPoint {
    private final Map<Field, Value> values;

    DataPoint(Map<Field, Value> values) {
        this.values = values;
    }

    public Value getValue(Field field) {
        return values.get(field);
    }
}
