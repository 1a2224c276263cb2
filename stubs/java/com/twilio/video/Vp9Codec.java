// Stand-in for com.twilio.video.Vp9Codec (Twilio Video SDK).
package com.twilio.video;

public class Vp9Codec extends VideoCodec {
}
