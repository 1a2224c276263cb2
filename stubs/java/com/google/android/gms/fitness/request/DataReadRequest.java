// Stand-in for com.google.android.gms.fitness.request.DataReadRequest (Google Fit): which types to aggregate, over what time, in what buckets.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataType;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class DataReadRequest {
    private final List<DataType> aggregatedTypes;
    private final long startTimeMillis;
    private final long endTimeMillis;
    private final long bucketDurationMillis;
    private final boolean bucketBySession;

    private DataReadRequest(Builder builder) {
        aggregatedTypes = builder.aggregatedTypes;
        startTimeMillis = builder.startTimeMillis;
        endTimeMillis = builder.endTimeMillis;
        bucketDurationMillis = builder.bucketDurationMillis;
        bucketBySession = builder.bucketBySession;
    }

    public List<DataType> getAggregatedDataTypes() {
        return aggregatedTypes;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startTimeMillis, TimeUnit.MILLISECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endTimeMillis, TimeUnit.MILLISECONDS);
    }

    public long getBucketDuration(TimeUnit unit) {
        return unit.convert(bucketDurationMillis, TimeUnit.MILLISECONDS);
    }

    public boolean isBucketBySession() {
        return bucketBySession;
    }

    public static class Builder {
        private final List<DataType> aggregatedTypes = new ArrayList<>();
        private long startTimeMillis;
        private long endTimeMillis;
        private long bucketDurationMillis;
        private boolean bucketBySession;

        public Builder aggregate(DataType dataType) {
            DataType output = dataType.getAggregateType();
            if (!aggregatedTypes.contains(output)) aggregatedTypes.add(output);
            return this;
        }

        public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
            startTimeMillis = timeUnit.toMillis(start);
            endTimeMillis = timeUnit.toMillis(end);
            return this;
        }

        public Builder bucketByTime(int duration, TimeUnit timeUnit) {
            bucketDurationMillis = timeUnit.toMillis(duration);
            bucketBySession = false;
            return this;
        }

        /**
         * minDuration is ignored and any bucket duration set before stays; Google Fit drops
         * sessions shorter than minDuration from the buckets.
         */
        public Builder bucketBySession(int minDuration, TimeUnit timeUnit) {
            bucketBySession = true;
            return this;
        }

        /**
         * Builds unchecked; Google Fit's build throws IllegalStateException without a valid time
         * range or any data type.
         */
        public DataReadRequest build() {
            return new DataReadRequest(this);
        }
    }
}
