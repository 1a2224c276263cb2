// Stand-in for com.google.android.gms.fitness.HistoryClient (Google Fit): nothing was ever recorded, so reads give empty buckets.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HistoryClient {
    HistoryClient() {
    }

    // One bucket per time span of the request; by session there are none, as no session was recorded.
    public Task<DataReadResponse> readData(DataReadRequest request) {
        List<Bucket> buckets = new ArrayList<>();
        long step = request.getBucketDuration(TimeUnit.MILLISECONDS);
        long end = request.getEndTime(TimeUnit.MILLISECONDS);
        if (!request.isBucketBySession() && step > 0) {
            for (long start = request.getStartTime(TimeUnit.MILLISECONDS); start < end; start += step) {
                List<DataSet> dataSets = new ArrayList<>();
                for (DataType type : request.getAggregatedDataTypes()) dataSets.add(new DataSet(type));
                buckets.add(new Bucket(dataSets));
            }
        }
        return Tasks.forResult(new DataReadResponse(buckets));
    }
}
