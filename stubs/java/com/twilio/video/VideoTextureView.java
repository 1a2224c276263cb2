// Stand-in for com.twilio.video.VideoTextureView (Twilio Video SDK): a plain view that a video track renders into; no frames arrive here.
package com.twilio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import tvi.webrtc.RendererCommon;
import tvi.webrtc.VideoSink;

public class VideoTextureView extends View implements VideoSink {
    private VideoScaleType videoScaleType = VideoScaleType.ASPECT_FIT;
    private RendererCommon.RendererEvents listener;
    private boolean mirror;

    public VideoTextureView(Context context) {
        super(context);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoScaleType(VideoScaleType videoScaleType) {
        this.videoScaleType = videoScaleType;
    }

    public void setListener(RendererCommon.RendererEvents listener) {
        this.listener = listener;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }
}
