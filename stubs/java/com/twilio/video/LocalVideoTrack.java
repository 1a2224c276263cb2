// Stand-in for com.twilio.video.LocalVideoTrack (Twilio Video SDK): the camera track, fed by a capturer that delivers no frames.
package com.twilio.video;

import android.content.Context;

public class LocalVideoTrack extends VideoTrack {
    private LocalVideoTrack(boolean enabled) {
        super(enabled);
    }

    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer videoCapturer, String name) {
        return new LocalVideoTrack(enabled);
    }

    public void enable(boolean enabled) {
        this.enabled = enabled;
    }

    public void release() {
        enabled = false;
        sinks.clear();
    }
}
