// Stand-in for Firebase StorageReference: one object path in the local storage folder.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String objectPath;

    StorageReference(FirebaseStorage storage, String objectPath) {
        this.storage = storage;
        this.objectPath = objectPath;
    }

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(objectPath);
        for (String part : pathString.split("/")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(part);
        }
        return new StorageReference(storage, sb.toString());
    }

    public String getName() {
        return objectPath.substring(objectPath.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return "/" + objectPath;
    }

    public UploadTask putFile(final Uri uri) {
        UploadTask task = new UploadTask();
        final String scheme = uri.getScheme();
        long total = scheme == null || "file".equals(scheme) ? new File(uri.getPath()).length() : -1;
        task.start(() -> {
            if (scheme == null || "file".equals(scheme)) return new FileInputStream(uri.getPath());
            Context context = FirebaseApp.getInstance().getApplicationContext();
            return context.getContentResolver().openInputStream(uri);
        }, file(), total);
        return task;
    }

    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask();
        final File source = file();
        task.start(() -> {
            // Fails with FileNotFoundException in this stub, where Firebase Storage fails the task
            // with a StorageException.
            if (!source.isFile()) throw new FileNotFoundException("Object does not exist at location: " + getPath());
            return new FileInputStream(source);
        }, destinationFile, source.length());
        return task;
    }

    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        File f = file();
        // Gives a file: Uri of the local copy, where Firebase Storage returns an https download
        // URL.
        if (f.isFile()) source.setResult(Uri.fromFile(f));
        else source.setException(new FileNotFoundException("Object does not exist at location: " + getPath()));
        return source.getTask();
    }

    File file() {
        return new File(FirebaseStorage.root(), objectPath);
    }

    @Override
    public boolean equals(Object o) {
        // Compares only the object path, so one path in two buckets is equal here, unlike Firebase
        // Storage, which also compares the bucket.
        return o instanceof StorageReference && ((StorageReference) o).objectPath.equals(objectPath);
    }

    @Override
    public int hashCode() {
        return objectPath.hashCode();
    }

    @Override
    public String toString() {
        return "gs://" + storage.bucket + "/" + objectPath;
    }
}
