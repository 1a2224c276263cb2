// Stand-in for tvi.webrtc.VideoSink (Twilio's WebRTC): a receiver of a video track's frames.
package tvi.webrtc;

public interface VideoSink {
}
