// Stand-in for com.twilio.video.Participant (Twilio Video SDK): a member of a room.
package com.twilio.video;

public interface Participant {
    String getSid();

    String getIdentity();
}
