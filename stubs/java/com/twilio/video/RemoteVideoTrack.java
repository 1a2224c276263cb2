// Stand-in for com.twilio.video.RemoteVideoTrack (Twilio Video SDK): a video track received from another participant.
package com.twilio.video;

public class RemoteVideoTrack extends VideoTrack {
    public RemoteVideoTrack(boolean enabled) {
        super(enabled);
    }
}
