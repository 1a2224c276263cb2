// Stand-in for com.twilio.video.RemoteDataTrack (Twilio Video SDK): a data track received from another participant.
package com.twilio.video;

public class RemoteDataTrack {
}
