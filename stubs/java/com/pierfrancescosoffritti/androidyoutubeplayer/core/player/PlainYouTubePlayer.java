// Stand-in for android-youtube-player's web player: records the commands it gets and reports the resulting states on the main looper; plays no video.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player;

import android.os.Handler;
import android.os.Looper;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class PlainYouTubePlayer implements YouTubePlayer {
    private interface Event {
        void send(YouTubePlayerListener listener);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<YouTubePlayerListener> listeners = new LinkedHashSet<>();
    private boolean ready;
    private String videoId;
    private float currentSecond;
    private boolean muted;
    private PlayerConstants.PlayerState state = PlayerConstants.PlayerState.UNSTARTED;

    public boolean addListener(YouTubePlayerListener listener) {
        if (ready) mainHandler.post(() -> listener.onReady(this));
        return listeners.add(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    public void becomeReady() {
        if (ready) return;
        ready = true;
        dispatch(listener -> listener.onReady(this));
    }

    @Override
    public void cueVideo(String videoId, float startSeconds) {
        this.videoId = videoId;
        currentSecond = startSeconds;
        dispatch(listener -> listener.onVideoId(this, videoId));
        setState(PlayerConstants.PlayerState.VIDEO_CUED);
    }

    @Override
    public void play() {
        // Goes straight to PLAYING with no BUFFERING and no onCurrentSecond or onVideoDuration
        // reports, unlike the library's web player, which sends these while a video plays.
        if (videoId != null) setState(PlayerConstants.PlayerState.PLAYING);
    }

    @Override
    public void pause() {
        if (state == PlayerConstants.PlayerState.PLAYING) setState(PlayerConstants.PlayerState.PAUSED);
    }

    @Override
    public void seekTo(float time) {
        currentSecond = time;
        dispatch(listener -> listener.onCurrentSecond(this, time));
    }

    @Override
    public void mute() {
        muted = true;
    }

    @Override
    public void unMute() {
        muted = false;
    }

    public String getVideoId() {
        return videoId;
    }

    public PlayerConstants.PlayerState getState() {
        return state;
    }

    public float getCurrentSecond() {
        return currentSecond;
    }

    public boolean isMuted() {
        return muted;
    }

    private void setState(PlayerConstants.PlayerState newState) {
        state = newState;
        dispatch(listener -> listener.onStateChange(this, newState));
    }

    private void dispatch(Event event) {
        mainHandler.post(() -> {
            for (YouTubePlayerListener listener : new ArrayList<>(listeners)) event.send(listener);
        });
    }
}
