// Stand-in for android-youtube-player 10.x PlayerUiController: which of the player's own controls are shown.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.ui;

public class PlayerUiController {
    private boolean playPauseButtonShown = true;
    private boolean youTubeButtonShown = true;

    public PlayerUiController showPlayPauseButton(boolean show) {
        playPauseButtonShown = show;
        return this;
    }

    public PlayerUiController showYouTubeButton(boolean show) {
        youTubeButtonShown = show;
        return this;
    }
}
