// Stand-in for tvi.webrtc.SurfaceTextureHelper (Twilio's WebRTC): the type a capturer is initialized with.
package tvi.webrtc;

public class SurfaceTextureHelper {
}
