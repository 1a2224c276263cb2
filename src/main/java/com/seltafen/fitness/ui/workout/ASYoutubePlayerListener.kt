/*
 * Base implementation of the YouTube player listener in which each callback shown only writes a
 * log line through dump, prefixed with TAG, and holds no state. The class is open, so a subclass
 * can override just the callbacks it needs and keep logging for the rest. An override that does
 * not call super drops that callback's log line.
 */
package com.seltafen.fitness.ui.workout

import com.seltafen.fitness.support.utils.dump
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener

open class ASYoutubePlayerListener : YouTubePlayerListener {

    override fun onApiChange(youTubePlayer: YouTubePlayer) {
        dump("$TAG onApiChange $youTubePlayer")
    }

    /**
     * The playback second is logged on every call, so this line appears as often as the player
     * reports progress.
     */
    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
        dump("$TAG onCurrentSecond $youTubePlayer $second")
    }

    /**
     * Errors are only logged; nothing here stops playback or informs the user, so any handling
     * belongs in a subclass override.
     */
    override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
        dump("$TAG onError $youTubePlayer $error")
    }

    override fun onPlaybackQualityChange(
        youTubePlayer: YouTubePlayer,
        playbackQuality: PlayerConstants.PlaybackQuality
    ) {
        dump("$TAG onPlaybackQualityChange $youTubePlayer $playbackQuality")
    }

    override fun onPlaybackRateChange(youTubePlayer: YouTubePlayer, playbackRate: PlayerConstants.PlaybackRate) {
        dump("$TAG onPlaybackRateChange $youTubePlayer $playbackRate")
    }

    override fun onReady(youTubePlayer: YouTubePlayer) {
        dump("$TAG onReady $youTubePlayer")
    }

    override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {
        dump("$TAG onStateChange $youTubePlayer $state")
    }

    override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {
        dump("$TAG onVideoDuration $youTubePlayer $duration")
    }

    override fun onVideoId(youTubePlayer: YouTubePlayer, videoId: String) {
        dump("$TAG onVideoId $youTubePlayer $videoId")
    }

    override fun onVideoLoadedFraction(youTubePlayer: YouTubePlayer, loadedFraction: Float) {
        dump("$TAG onVideoLoadedFraction $youTubePlayer $loadedFraction")
    }

    companion object {
        /**
         * Every log message starts with this value, which makes the lines from this listener easy
         * to filter.
         */
        const val TAG = "ASYoutubePlayerListenerImpl"
    }
}
