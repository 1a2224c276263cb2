// Stand-in for tvi.webrtc.Camera1Enumerator (Twilio's WebRTC): lists one back ("0") and one front ("1") camera.
package tvi.webrtc;

public class Camera1Enumerator {
    static final String BACK = "0";
    static final String FRONT = "1";

    public String[] getDeviceNames() {
        return new String[]{BACK, FRONT};
    }

    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    public boolean isBackFacing(String deviceName) {
        return BACK.equals(deviceName);
    }
}
