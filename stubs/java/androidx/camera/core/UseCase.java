// Stand-in for androidx.camera.core.UseCase (CameraX): what a camera is bound to, with its target settings.
package androidx.camera.core;

public abstract class UseCase {
    private final int targetAspectRatio;
    private final int targetRotation;

    UseCase(int targetAspectRatio, int targetRotation) {
        this.targetAspectRatio = targetAspectRatio;
        this.targetRotation = targetRotation;
    }
}
