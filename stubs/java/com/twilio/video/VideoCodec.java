// Stand-in for com.twilio.video.VideoCodec (Twilio Video SDK): a preferred video codec.
package com.twilio.video;

public abstract class VideoCodec {
}
