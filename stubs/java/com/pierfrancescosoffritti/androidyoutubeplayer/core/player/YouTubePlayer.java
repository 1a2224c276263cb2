// Stand-in for android-youtube-player 10.x YouTubePlayer: the commands the app sends to the player.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player;

public interface YouTubePlayer {
    void cueVideo(String videoId, float startSeconds);

    void play();

    void pause();

    void seekTo(float time);

    void mute();

    void unMute();
}
