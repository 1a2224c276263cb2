// Stand-in for com.twilio.video.AudioCodec (Twilio Video SDK): a preferred audio codec.
package com.twilio.video;

public abstract class AudioCodec {
}
