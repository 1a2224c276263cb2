// Stand-in for androidx.camera.core.CameraControl (CameraX).
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Only enableTorch here; CameraX's CameraControl also has zoom and focus calls.
 */
public interface CameraControl {
    ListenableFuture<Void> enableTorch(boolean torch);
}
