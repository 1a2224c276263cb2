// Stand-in for com.twilio.video.TwilioException (Twilio Video SDK): an error with Twilio's numeric code.
package com.twilio.video;

public class TwilioException extends Exception {
    private final int code;

    public TwilioException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
