// Stand-in for Firebase Storage UploadTask: copies a local file into the storage folder; an image put under
// .../original/ also gets the resized copies the server makes, .../<size>/<name>, its longer side at most <size>.
package com.google.firebase.storage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {
    private static final int[] SIZES = {1920, 1280, 640, 240};

    UploadTask() {
    }

    @Override
    TaskSnapshot snapshot(long bytesTransferred, long totalByteCount) {
        return new TaskSnapshot(bytesTransferred, totalByteCount);
    }

    @Override
    void stored(File file) throws IOException {
        // Firebase Storage's client writes only the uploaded object. Here the upload itself writes
        // the resized JPEG copies before the task succeeds. If ImageIO cannot decode the file, it
        // returns null and no copies are made. An IOException while reading or writing fails the
        // task, even though the original is already in place.
        BufferedImage image = "original".equals(file.getParentFile().getName()) ? ImageIO.read(file) : null;
        if (image == null) return;
        for (int size : SIZES) {
            double scale = Math.min(1, (double) size / Math.max(image.getWidth(), image.getHeight()));
            BufferedImage copy = new BufferedImage((int) Math.max(1, Math.round(image.getWidth() * scale)),
                    (int) Math.max(1, Math.round(image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = copy.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(image, 0, 0, copy.getWidth(), copy.getHeight(), null);
            g.dispose();
            File to = new File(new File(file.getParentFile().getParentFile(), String.valueOf(size)), file.getName());
            to.getParentFile().mkdirs();
            ImageIO.write(copy, "jpg", to);
        }
    }

    public class TaskSnapshot extends StorageTask.SnapshotBase {
        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            super(bytesTransferred, totalByteCount);
        }
    }
}
