// Stand-in for tvi.webrtc.Camera2Enumerator (Twilio's WebRTC): lists one back ("0") and one front ("1") camera.
package tvi.webrtc;

import android.content.Context;

public class Camera2Enumerator {
    public Camera2Enumerator(Context context) {
    }

    public String[] getDeviceNames() {
        return new String[]{Camera1Enumerator.BACK, Camera1Enumerator.FRONT};
    }

    public boolean isFrontFacing(String deviceName) {
        return Camera1Enumerator.FRONT.equals(deviceName);
    }

    public boolean isBackFacing(String deviceName) {
        return Camera1Enumerator.BACK.equals(deviceName);
    }
}
