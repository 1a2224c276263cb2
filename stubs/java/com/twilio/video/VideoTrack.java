// Stand-in for com.twilio.video.VideoTrack (Twilio Video SDK): a video track and the sinks it renders into.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;
import tvi.webrtc.VideoSink;

public abstract class VideoTrack {
    final List<VideoSink> sinks = new ArrayList<>();
    boolean enabled;

    VideoTrack(boolean enabled) {
        this.enabled = enabled;
    }

    public List<VideoSink> getSinks() {
        return new ArrayList<>(sinks);
    }

    public void addSink(VideoSink videoSink) {
        if (!sinks.contains(videoSink)) sinks.add(videoSink);
    }

    public void removeSink(VideoSink videoSink) {
        sinks.remove(videoSink);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
