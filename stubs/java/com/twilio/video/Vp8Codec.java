// Stand-in for com.twilio.video.Vp8Codec (Twilio Video SDK).
package com.twilio.video;

public class Vp8Codec extends VideoCodec {
}
