// Stand-in for com.twilio.video.RemoteVideoTrackPublication (Twilio Video SDK): a published video track and whether it is subscribed.
package com.twilio.video;

public class RemoteVideoTrackPublication {
    private final RemoteVideoTrack track;

    public RemoteVideoTrackPublication(RemoteVideoTrack track) {
        this.track = track;
    }

    public boolean isTrackSubscribed() {
        return track != null;
    }

    public RemoteVideoTrack getRemoteVideoTrack() {
        return track;
    }
}
