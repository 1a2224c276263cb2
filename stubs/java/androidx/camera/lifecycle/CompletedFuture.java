// A ListenableFuture that already holds its value (used by the CameraX stand-ins).
package androidx.camera.lifecycle;

import com.google.common.util.concurrent.ListenableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

final class CompletedFuture<V> implements ListenableFuture<V> {
    private final V value;

    CompletedFuture(V value) {
        this.value = value;
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        executor.execute(listener);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public V get() {
        return value;
    }

    /**
     * The timeout is ignored, since the value is set in the constructor.
     */
    @Override
    public V get(long timeout, TimeUnit unit) {
        return value;
    }
}
