// Stand-in for androidx.camera.core.Camera (CameraX): a bound camera.
package androidx.camera.core;

public interface Camera {
    CameraControl getCameraControl();
}
