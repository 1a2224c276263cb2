// Stand-in for com.twilio.video.LocalParticipant (Twilio Video SDK): this device in a room, with the tracks it publishes.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LocalParticipant implements Participant {
    private final String sid = "PA" + UUID.randomUUID().toString().replace("-", "");
    private final String identity;
    private final List<LocalVideoTrack> videoTracks = new ArrayList<>();
    private final List<LocalAudioTrack> audioTracks = new ArrayList<>();

    LocalParticipant(String identity) {
        this.identity = identity;
    }

    @Override
    public String getSid() {
        return sid;
    }

    @Override
    public String getIdentity() {
        return identity;
    }

    /**
     * Only lists the track; the Twilio SDK also sends it to the room and reports the outcome to a
     * listener.
     */
    public boolean publishTrack(LocalVideoTrack track) {
        if (videoTracks.contains(track)) return false;
        return videoTracks.add(track);
    }

    public boolean publishTrack(LocalAudioTrack track) {
        if (audioTracks.contains(track)) return false;
        return audioTracks.add(track);
    }
}
