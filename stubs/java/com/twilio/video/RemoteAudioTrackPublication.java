// Stand-in for com.twilio.video.RemoteAudioTrackPublication (Twilio Video SDK): a published audio track and whether it is subscribed.
package com.twilio.video;

public class RemoteAudioTrackPublication {
    private final RemoteAudioTrack track;

    public RemoteAudioTrackPublication(RemoteAudioTrack track) {
        this.track = track;
    }

    public boolean isTrackSubscribed() {
        return track != null;
    }

    public RemoteAudioTrack getRemoteAudioTrack() {
        return track;
    }
}
