// Stand-in for com.twilio.video.LocalAudioTrack (Twilio Video SDK): the microphone track, without a microphone behind it.
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack extends AudioTrack {
    private LocalAudioTrack(boolean enabled) {
        super(enabled);
    }

    public static LocalAudioTrack create(Context context, boolean enabled, String name) {
        return new LocalAudioTrack(enabled);
    }

    public void enable(boolean enabled) {
        this.enabled = enabled;
    }

    public void release() {
        enabled = false;
    }
}
