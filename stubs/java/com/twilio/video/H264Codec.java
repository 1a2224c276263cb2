// Stand-in for com.twilio.video.H264Codec (Twilio Video SDK).
package com.twilio.video;

public class H264Codec extends VideoCodec {
}
