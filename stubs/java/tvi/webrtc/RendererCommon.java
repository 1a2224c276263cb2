// Stand-in for tvi.webrtc.RendererCommon (Twilio's WebRTC): the renderer event callbacks.
package tvi.webrtc;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
