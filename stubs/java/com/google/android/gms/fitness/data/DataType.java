// Stand-in for com.google.android.gms.fitness.data.DataType (Google Fit): a kind of fitness data, its read scope and what it aggregates to.
package com.google.android.gms.fitness.data;

public final class DataType {
    private static final String ACTIVITY_READ = "https://www.googleapis.com/auth/fitness.activity.read";
    private static final String LOCATION_READ = "https://www.googleapis.com/auth/fitness.location.read";
    private static final String BODY_READ = "https://www.googleapis.com/auth/fitness.body.read";

    public static final DataType AGGREGATE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", ACTIVITY_READ, null);
    /**
     * Step count, distance, calories and move minutes each get a TYPE_ and an AGGREGATE_ object
     * with one name, and this class has no equals, so the two never compare equal; in Google Fit
     * both constants are one type.
     */
    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", ACTIVITY_READ, AGGREGATE_STEP_COUNT_DELTA);
    public static final DataType AGGREGATE_DISTANCE_DELTA = new DataType("com.google.distance.delta", LOCATION_READ, null);
    public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta", LOCATION_READ, AGGREGATE_DISTANCE_DELTA);
    public static final DataType AGGREGATE_CALORIES_EXPENDED = new DataType("com.google.calories.expended", ACTIVITY_READ, null);
    public static final DataType TYPE_CALORIES_EXPENDED = new DataType("com.google.calories.expended", ACTIVITY_READ, AGGREGATE_CALORIES_EXPENDED);
    public static final DataType AGGREGATE_MOVE_MINUTES = new DataType("com.google.active_minutes", ACTIVITY_READ, null);
    public static final DataType TYPE_MOVE_MINUTES = new DataType("com.google.active_minutes", ACTIVITY_READ, AGGREGATE_MOVE_MINUTES);
    public static final DataType AGGREGATE_HEART_RATE_SUMMARY = new DataType("com.google.heart_rate.summary", BODY_READ, null);
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("com.google.heart_rate.bpm", BODY_READ, AGGREGATE_HEART_RATE_SUMMARY);

    private final String name;
    private final String readScope;
    private final DataType aggregateType;

    private DataType(String name, String readScope, DataType aggregateType) {
        this.name = name;
        this.readScope = readScope;
        this.aggregateType = aggregateType;
    }

    public String getName() {
        return name;
    }

    public String getReadScope() {
        return readScope;
    }

    // The type an aggregate read of this type returns.
    public DataType getAggregateType() {
        return aggregateType == null ? this : aggregateType;
    }
}
