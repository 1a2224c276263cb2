// Stand-in for com.twilio.video.Camera2Capturer (Twilio Video SDK): remembers its camera id and captures nothing.
package com.twilio.video;

import android.content.Context;
import tvi.webrtc.CapturerObserver;
import tvi.webrtc.SurfaceTextureHelper;

/**
 * Stores only the camera id; its capture methods are empty, whereas Twilio's capturer feeds camera
 * frames to the observer.
 */
public class Camera2Capturer implements VideoCapturer {
    private String cameraId;

    public Camera2Capturer(Context context, String cameraId) {
        this.cameraId = cameraId;
    }

    public String getCameraId() {
        return cameraId;
    }

    public void switchCamera(String newCameraId) {
        cameraId = newCameraId;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
    }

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
