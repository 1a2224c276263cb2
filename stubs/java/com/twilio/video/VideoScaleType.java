// Stand-in for com.twilio.video.VideoScaleType (Twilio Video SDK).
package com.twilio.video;

public enum VideoScaleType {
    ASPECT_FIT, ASPECT_FILL
}
