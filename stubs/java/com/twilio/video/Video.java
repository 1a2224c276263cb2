// Stand-in for com.twilio.video.Video (Twilio Video SDK): connects to a local room with no media server behind it.
package com.twilio.video;

import android.content.Context;
import android.util.Base64;
import org.json.JSONObject;

public abstract class Video {
    public static Room connect(Context context, ConnectOptions connectOptions, Room.Listener roomListener) {
        LocalParticipant localParticipant = new LocalParticipant(identityOf(connectOptions.accessToken));
        for (LocalVideoTrack track : connectOptions.videoTracks) {
            if (track != null) localParticipant.publishTrack(track);
        }
        for (LocalAudioTrack track : connectOptions.audioTracks) {
            if (track != null) localParticipant.publishTrack(track);
        }
        Room room = new Room(localParticipant, roomListener);
        room.connect();
        return room;
    }

    // The identity granted by the access token (a JWT), as the server would report it.
    private static String identityOf(String accessToken) {
        try {
            String payload = new String(Base64.decode(accessToken.split("\\.")[1], Base64.URL_SAFE), "UTF-8");
            return new JSONObject(payload).getJSONObject("grants").getString("identity");
        } catch (Exception e) {
            return "";
        }
    }
}
