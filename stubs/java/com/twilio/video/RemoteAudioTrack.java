// Stand-in for com.twilio.video.RemoteAudioTrack (Twilio Video SDK): a audio track received from another participant.
package com.twilio.video;

public class RemoteAudioTrack extends AudioTrack {
    public RemoteAudioTrack(boolean enabled) {
        super(enabled);
    }
}
