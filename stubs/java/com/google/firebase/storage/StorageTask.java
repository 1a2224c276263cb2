// Stand-in for Firebase StorageTask: a real Task (TaskCompletionSource) over a file copy run in the background, with progress and cancel.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class StorageTask<ResultT extends StorageTask.SnapshotBase> extends Task<ResultT> {
    private static final ExecutorService WORKER = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-storage");
        t.setDaemon(true);
        return t;
    });

    private final TaskCompletionSource<ResultT> source = new TaskCompletionSource<>();
    private final Task<ResultT> task = source.getTask();
    private final List<OnProgressListener<? super ResultT>> progressListeners = new CopyOnWriteArrayList<>();
    private volatile boolean cancelled;

    public class SnapshotBase {
        private final long transferred;
        private final long total;

        SnapshotBase(long transferred, long total) {
            this.transferred = transferred;
            this.total = total;
        }

        public long getBytesTransferred() {
            return transferred;
        }

        public long getTotalByteCount() {
            return total;
        }
    }

    interface Source {
        InputStream open() throws IOException;
    }

    abstract ResultT snapshot(long bytesTransferred, long totalByteCount);

    /** Called once the file is in place, before the task succeeds. */
    void stored(File file) throws IOException {
    }

    void start(Source from, File to, long total) {
        WORKER.execute(() -> {
            File part = new File(to.getPath() + ".part");
            try {
                long done = 0;
                File parent = to.getAbsoluteFile().getParentFile();
                if (parent != null) parent.mkdirs();
                try (InputStream in = from.open(); OutputStream out = new FileOutputStream(part)) {
                    progress(snapshot(0, total));
                    byte[] buf = new byte[256 * 1024];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        if (cancelled) throw new IOException("The operation was cancelled.");
                        out.write(buf, 0, n);
                        done += n;
                        progress(snapshot(done, total < 0 ? -1 : total));
                    }
                }
                if (cancelled) throw new IOException("The operation was cancelled.");
                if (to.exists() && !to.delete()) throw new IOException("Cannot replace " + to);
                if (!part.renameTo(to)) throw new IOException("Cannot write " + to);
                stored(to);
                source.setResult(snapshot(done, done));
            } catch (Exception e) {
                part.delete();
                // The raw exception goes to the task, for example FileNotFoundException or the
                // cancel IOException, where Firebase Storage fails its tasks with a
                // StorageException.
                source.setException(e);
            }
        });
    }

    private void progress(ResultT snapshot) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (OnProgressListener<? super ResultT> l : progressListeners) l.onProgress(snapshot);
        });
    }

    public StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) {
        progressListeners.add(listener);
        return this;
    }

    public boolean cancel() {
        if (task.isComplete()) return false;
        // Only sets a flag that the worker checks after each read and once more before the rename.
        // The copy then fails with an IOException, so isCanceled stays false and canceled
        // listeners are never called. In Firebase Storage, a cancelled task ends in the canceled
        // state instead.
        cancelled = true;
        return true;
    }

    // ---- Task, handed on to the completion source's task

    @Override
    public StorageTask<ResultT> addOnCanceledListener(OnCanceledListener l) {
        task.addOnCanceledListener(l);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCanceledListener(Activity a, OnCanceledListener l) {
        task.addOnCanceledListener(a, l);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCanceledListener(Executor e, OnCanceledListener l) {
        task.addOnCanceledListener(e, l);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> l) {
        task.addOnCompleteListener(l);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCompleteListener(Activity a, OnCompleteListener<ResultT> l) {
        task.addOnCompleteListener(a, l);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnCompleteListener(Executor e, OnCompleteListener<ResultT> l) {
        task.addOnCompleteListener(e, l);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(OnFailureListener l) {
        task.addOnFailureListener(l);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Activity a, OnFailureListener l) {
        task.addOnFailureListener(a, l);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnFailureListener(Executor e, OnFailureListener l) {
        task.addOnFailureListener(e, l);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> l) {
        task.addOnSuccessListener(l);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Activity a, OnSuccessListener<? super ResultT> l) {
        task.addOnSuccessListener(a, l);
        return this;
    }

    @Override
    public StorageTask<ResultT> addOnSuccessListener(Executor e, OnSuccessListener<? super ResultT> l) {
        task.addOnSuccessListener(e, l);
        return this;
    }

    @Override
    public <C> Task<C> continueWith(Continuation<ResultT, C> c) {
        return task.continueWith(c);
    }

    @Override
    public <C> Task<C> continueWith(Executor e, Continuation<ResultT, C> c) {
        return task.continueWith(e, c);
    }

    @Override
    public <C> Task<C> continueWithTask(Continuation<ResultT, Task<C>> c) {
        return task.continueWithTask(c);
    }

    @Override
    public <C> Task<C> continueWithTask(Executor e, Continuation<ResultT, Task<C>> c) {
        return task.continueWithTask(e, c);
    }

    @Override
    public <C> Task<C> onSuccessTask(SuccessContinuation<ResultT, C> c) {
        return task.onSuccessTask(c);
    }

    @Override
    public <C> Task<C> onSuccessTask(Executor e, SuccessContinuation<ResultT, C> c) {
        return task.onSuccessTask(e, c);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public ResultT getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> ResultT getResult(Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Override
    public boolean isCanceled() {
        return task.isCanceled();
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }
}
