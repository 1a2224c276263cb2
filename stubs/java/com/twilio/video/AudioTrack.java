// Stand-in for com.twilio.video.AudioTrack (Twilio Video SDK): an audio track that is enabled or not.
package com.twilio.video;

public abstract class AudioTrack {
    boolean enabled;

    AudioTrack(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
