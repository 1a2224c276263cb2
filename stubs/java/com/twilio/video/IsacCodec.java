// Stand-in for com.twilio.video.IsacCodec (Twilio Video SDK).
package com.twilio.video;

public class IsacCodec extends AudioCodec {
}
