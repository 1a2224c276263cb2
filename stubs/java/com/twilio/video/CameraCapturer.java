// Stand-in for com.twilio.video.CameraCapturer (Twilio Video SDK): remembers its camera id and captures nothing.
package com.twilio.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import tvi.webrtc.CapturerObserver;
import tvi.webrtc.SurfaceTextureHelper;

public class CameraCapturer implements VideoCapturer {
    public interface Listener {
        void onFirstFrameAvailable();

        void onCameraSwitched(String newCameraId);

        void onError(int errorCode);
    }

    private final Listener listener;
    private String cameraId;

    public CameraCapturer(Context context, String cameraId, Listener listener) {
        this.cameraId = cameraId;
        this.listener = listener;
    }

    public String getCameraId() {
        return cameraId;
    }

    public void switchCamera(String newCameraId) {
        cameraId = newCameraId;
        new Handler(Looper.getMainLooper()).post(() -> listener.onCameraSwitched(newCameraId));
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
    }

    /**
     * Starts nothing, so onFirstFrameAvailable is never called here, unlike the Twilio SDK, which
     * calls it once the first frame is captured.
     */
    @Override
    public void startCapture(int width, int height, int framerate) {
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    @Override
    public void dispose() {
    }
}
