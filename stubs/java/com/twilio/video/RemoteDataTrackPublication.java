// Stand-in for com.twilio.video.RemoteDataTrackPublication (Twilio Video SDK): a published data track.
package com.twilio.video;

public class RemoteDataTrackPublication {
}
