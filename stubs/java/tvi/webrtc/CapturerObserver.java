// Stand-in for tvi.webrtc.CapturerObserver (Twilio's WebRTC): the type a capturer is initialized with.
package tvi.webrtc;

public interface CapturerObserver {
}
