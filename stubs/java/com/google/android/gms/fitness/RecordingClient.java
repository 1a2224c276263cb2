// Stand-in for com.google.android.gms.fitness.RecordingClient (Google Fit): subscriptions complete; this device has no sensors to record from.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class RecordingClient {
    RecordingClient() {
    }

    public Task<Void> subscribe(DataType dataType) {
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribe(DataType dataType) {
        return Tasks.forResult(null);
    }
}
