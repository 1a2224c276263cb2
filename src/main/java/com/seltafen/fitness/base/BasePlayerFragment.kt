/*
 * Abstract fragment base that shows a workout media URL in one of three ways: Vimeo and direct
 * URLs through the ExoPlayer-backed ASPlayer helper, YouTube links through an embedded YouTube
 * player view, and GIFs through Glide into an image view. A subclass calls setupViews before
 * setUpVideo, since the helper is only created when a player view has been stored. resolveUrl then
 * picks a branch by the URL's text, and play, pause, seekTo and playerState drive both players
 * together, reading the shared isPaused flag. ExoPlayer state changes are timed for buffering
 * analytics sent through AnalyticsUtils, and open hooks let subclasses report playback start,
 * rebuffering and failures.
 */
package com.seltafen.fitness.base

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.seltafen.fitness.R
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.core.BaseViewModel
import com.seltafen.fitness.ui.helper.ASPlayer
import com.seltafen.fitness.ui.workout.ASYoutubePlayerListener
import com.seltafen.repository.core.VimeoRepository
import com.seltafen.repository.data.vimeo.VimeoConfig
import com.seltafen.repository.util.AnalyticsUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import kotlin.math.max

abstract class BasePlayerFragment<VM : BaseViewModel> : BaseFitbudFragment<VM>() {
    private var progressBar: ProgressBar? = null
    private var pvVideoPlayer: PlayerView? = null
    private var ytPlayerView: YouTubePlayerView? = null
    private var mediaIv: AppCompatImageView? = null
    private var tvVideoError: TextView? = null
    private var backgroundView: View? = null
    protected var ytPlayer: YouTubePlayer? = null
    protected var playerHelper: ASPlayer? = null
    private var playbackPosition: Long = 0
    protected var markVideoComplete: Boolean = false

    /**
     * Wall-clock millis when the current buffering interval began. Zero means no interval is being
     * timed; onPlayableUrl and later STATE_BUFFERING events open one, and STATE_READY closes it.
     */
    private var bufferStartTime: Long = 0
    /**
     * Whole seconds spent waiting, summed over intervals. It stays 0 until the first STATE_READY
     * and is at least 1 afterwards, so 0 means playback has not started; the first-start event and
     * the 10-second failure check rely on this.
     */
    private var totalWaitTime: Int = 0

    private val playerEventListener = PlayerEventListener()
    /**
     * Desired paused state, applied to both players by playerState; it starts true and is set true
     * again by onPause, setUpVideo and STATE_IDLE.
     */
    var isPaused: Boolean = true
    /**
     * The URL last passed to onPlayableUrl; its last path segment is the "url" value of the
     * play_start_time events.
     */
    protected var url: String = ""

    /**
     * Stores the views used by every branch; mediaIv, backgroundView and tvVideoError may be null,
     * and the image and GIF loaders skip loading when mediaIv is null.
     */
    fun setupViews(
        progressBar: ProgressBar,
        pvVideoPlayer: PlayerView,
        ytPlayerView: YouTubePlayerView,
        mediaIv: AppCompatImageView?,
        backgroundView: View?,
        tvVideoError: TextView?
    ) {
        this.progressBar = progressBar
        this.pvVideoPlayer = pvVideoPlayer
        this.ytPlayerView = ytPlayerView
        this.mediaIv = mediaIv
        this.backgroundView = backgroundView
        this.tvVideoError = tvVideoError
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Forcing isPaused before playerState pauses whichever player exists when the fragment leaves
     * the foreground.
     */
    override fun onPause() {
        super.onPause()
        isPaused = true
        playerState()
    }

    override fun onDestroy() {
        super.onDestroy()
        playerHelper?.releasePlayer()
        playerHelper?.removeListener(playerEventListener)
    }

    /**
     * A null URL does nothing. Otherwise the progress bar is shown until a branch hides it, and a
     * new ASPlayer is built each call when the player view is set.
     */
    fun setUpVideo(url: String?) {
        url?.let {
            Visibility(true, progressBar)
            pvVideoPlayer?.let { pv ->
                playerHelper = ASPlayer(pv, false)
            }
            isPaused = true
            resolveUrl(url)
        }
    }

    /**
     * Branch order matters: a URL containing "vimeo" takes the Vimeo path even if it ends with
     * ".gif". For Vimeo, the last path segment is the id, so a path ending in "/12345" requests
     * the config for "12345". Only a successful response with a non-null playableLink reaches
     * onPlayableUrl; otherwise the progress bar stays shown.
     */
    private fun resolveUrl(url: String) {
        when {
            // fetch the playable vimeo url for the video id
            url.contains("vimeo") -> {
                Uri.parse(url)?.let {
                    it.lastPathSegment?.let { id ->
                        VimeoRepository.getVimeoConfig(id)
                            .observe(viewLifecycleOwner, { response ->
                                if (response.isSuccessful) {
                                    (response.data() as VimeoConfig?)?.playableLink?.let { url ->
                                        onPlayableUrl(url)
                                    }
                                }
                            })
                    }
                }
            }
            // show YT player view for YT videos
            url.contains("youtube") -> {
                // The video id is the text after the first "v=", up to any "&" or later "v=". A
                // URL with no "v=" does nothing.
                url.split("v=").getOrNull(1)?.substringBefore("&")?.let { videoId ->
                    ytPlayerView?.let { ytPlayerView ->
                        Visibility(false, pvVideoPlayer)
                        Visibility(true, ytPlayerView)
                        // Binds the YouTube view to the fragment's view lifecycle, so it follows
                        // that lifecycle's events.
                        viewLifecycleOwner.lifecycle.addObserver(ytPlayerView)
                        ytPlayerView.addYouTubePlayerListener(object :
                            ASYoutubePlayerListener() {
                            override fun onReady(youTubePlayer: YouTubePlayer) {
                                onYTPlayerReady(videoId, youTubePlayer)
                            }

                            override fun onStateChange(
                                youTubePlayer: YouTubePlayer,
                                state: PlayerConstants.PlayerState
                            ) {
                                super.onStateChange(youTubePlayer, state)
                                // ENDED loops the video through onVideoComplete instead of going
                                // to onYTPlayerStateChange, so that method never sees ENDED.
                                if (state == PlayerConstants.PlayerState.ENDED) {
                                    onVideoComplete()
                                } else {
                                    onYTPlayerStateChange(youTubePlayer, state)
                                }
                            }

                            override fun onError(
                                youTubePlayer: YouTubePlayer,
                                error: PlayerConstants.PlayerError
                            ) {
                                super.onError(youTubePlayer, error)
                                onYTPlayerError(youTubePlayer, error)
                            }
                        })
                    }
                }
            }
            url.endsWith(".gif") -> setUpGif(url)
            // otherwise play the url directly
            else -> onPlayableUrl(url)
        }
    }

    /**
     * Loads a still image center-cropped, with the grey background while loading and a black
     * background plus error text on failure.
     */
    private fun setUpImage(gifUrl: String) {
        Visibility(false, pvVideoPlayer, ytPlayerView)
        Visibility(true, mediaIv, progressBar)
        backgroundView?.setBackgroundColor(resources.getColor(R.color.background_grey))
        mediaIv?.let {
            Glide.with(this)
                .asBitmap()
                .load(gifUrl)
                .listener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        Visibility(false, progressBar)
                        Visibility(true, tvVideoError)
                        backgroundView?.setBackgroundColor(Color.BLACK)
                        // Returning false lets Glide go on with its default handling of the target
                        // after this listener runs.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Bitmap?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        Visibility(false, progressBar)
                        return false
                    }
                })
                .centerCrop()
                .into(it)
        }
    }

    /**
     * Same flow as setUpImage but decodes an animated GIF and scales it with fitCenter.
     */
    private fun setUpGif(gifUrl: String) {
        Visibility(false, pvVideoPlayer, ytPlayerView)
        Visibility(true, mediaIv, progressBar)
        backgroundView?.setBackgroundColor(resources.getColor(R.color.background_grey))
        mediaIv?.let {
            Glide.with(this)
                .asGif()
                .load(gifUrl)
                .listener(object : RequestListener<GifDrawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<GifDrawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        Visibility(false, progressBar)
                        Visibility(true, tvVideoError)
                        backgroundView?.setBackgroundColor(Color.BLACK)
                        return false
                    }

                    override fun onResourceReady(
                        resource: GifDrawable?,
                        model: Any?,
                        target: Target<GifDrawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        Visibility(false, progressBar)
                        return false
                    }
                })
                .fitCenter()
                .into(it)
        }
    }

    /**
     * One shared instance is passed to player.play for each playable URL and removed in onDestroy.
     */
    private inner class PlayerEventListener : Player.Listener {

        override fun onPlayerError(error: PlaybackException) {
            super.onPlayerError(error)
            analyticsPlayFail(error.message)
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_ENDED -> {
                    analyticsRebufRatio(true)
                    // Keeping the total nonzero means the replay's buffering is timed and is not
                    // logged as a first start; the replay itself is logged with 0 seconds.
                    totalWaitTime = 1
                    onVideoComplete()

                    AnalyticsUtils.logEvent(
                        "play_start_time",
                        hashMapOf(
                            "seconds" to 0.toString(),
                            "url" to (Uri.parse(url)?.lastPathSegment ?: ""),
                            "replay" to "true"
                        )
                    )
                }
                Player.STATE_READY -> {
                    // Only closes an interval that was opened; a READY with no open interval
                    // changes no timing.
                    if (bufferStartTime > 0) {

                        // Integer seconds, truncated: buffering opened at 1000 ms and ready at
                        // 3500 ms gives 2500 / 1000 = 2.
                        val waitTime =
                            ((System.currentTimeMillis() - bufferStartTime) / 1000).toInt()

                        bufferStartTime = 0

                        // Only the first READY after start logs play_start_time with replay
                        // "false".
                        if (totalWaitTime == 0) {

                            AnalyticsUtils.logEvent(
                                "play_start_time",
                                hashMapOf(
                                    "seconds" to waitTime.toString(),
                                    "url" to (Uri.parse(url)?.lastPathSegment ?: ""),
                                    "replay" to "false"
                                )
                            )
                        }

                        // The floor of 1 marks playback as started even on an instant start: 0 + 0
                        // becomes 1, and a later 3-second rebuffer makes it 4.
                        totalWaitTime = max(totalWaitTime + waitTime, 1)
                    }
                }
                Player.STATE_BUFFERING -> {
                    // Before the first start the interval opened in onPlayableUrl is still
                    // running, so only rebuffers after a start restart the clock.
                    if (totalWaitTime > 0) {
                        bufferStartTime = System.currentTimeMillis()
                    }
                }
            }
            // UI handling runs after the analytics bookkeeping for the same state.
            onPlayerStateChange(playbackState)
        }

    }

    /**
     * Does nothing without a helper. Otherwise it opens the first buffering interval at the moment
     * playback is requested.
     */
    private fun onPlayableUrl(url: String) {
        playerHelper?.let { player ->
            // Set buffer start time for tracking buffer time
            bufferStartTime = System.currentTimeMillis()
            this.url = url

            // If playback still not started after 10 seconds, mark as video play fail
            Looper.myLooper()?.let {
                Handler(it).postDelayed({
                    if (activity != null && !isDetached && isVisible && totalWaitTime == 0) {
                        analyticsPlayFail(null)
                    }
                }, 10000)
            }

            player.play(url, playerEventListener)
        }
    }

    /**
     * cueVideo loads the video at 0 seconds without starting it; the resulting VIDEO_CUED state
     * then calls onPlaybackStarted with isYoutube true.
     */
    private fun onYTPlayerReady(videoId: String, youTubePlayer: YouTubePlayer?) {
        Visibility(false, progressBar)
        ytPlayer = youTubePlayer
        ytPlayer?.cueVideo(videoId, 0f)
        ytPlayerView?.getPlayerUiController()?.showPlayPauseButton(true)
    }

    /**
     * Restarts from 0 and plays, so a finished video loops whatever isPaused holds.
     */
    private fun onVideoComplete() {
        seekTo(0)
        play()
    }

    private fun onYTPlayerStateChange(
        youTubePlayer: YouTubePlayer,
        state: PlayerConstants.PlayerState
    ) {
        ytPlayerView?.getPlayerUiController()

        // Only PLAYING, BUFFERING and VIDEO_CUED act; the others are empty branches.
        when (state) {
            PlayerConstants.PlayerState.UNKNOWN -> {
            }

            PlayerConstants.PlayerState.UNSTARTED -> {
            }

            PlayerConstants.PlayerState.ENDED -> {
            }

            PlayerConstants.PlayerState.PLAYING -> {
                Visibility(false, progressBar)
            }

            PlayerConstants.PlayerState.PAUSED -> {
            }

            PlayerConstants.PlayerState.BUFFERING -> Visibility(true, progressBar)

            PlayerConstants.PlayerState.VIDEO_CUED -> {
                onPlaybackStarted(isYoutube = true)
            }
        }
    }

    private fun onYTPlayerError(
        youTubePlayer: YouTubePlayer,
        error: PlayerConstants.PlayerError
    ) {
        Visibility(false, progressBar)
    }

    /**
     * Hook for subclasses. It runs on every ExoPlayer READY and on YouTube VIDEO_CUED, so it can
     * run more than once per video.
     */
    open fun onPlaybackStarted(isYoutube: Boolean = false) {

    }

    /**
     * IDLE shows the error text. READY re-applies isPaused through playerState, so a player that
     * becomes ready while isPaused is true is paused at once.
     */
    private fun onPlayerStateChange(playbackState: Int) {

        playerHelper?.onPlayerStateChange()
        when (playbackState) {
            Player.STATE_IDLE -> {
                isPaused = true
                Visibility(false, progressBar)
                Visibility(true, tvVideoError)
            }
            Player.STATE_BUFFERING -> Visibility(true, progressBar)
            Player.STATE_READY -> {
                Visibility(false, progressBar)
                onPlaybackStarted()
                playerState()
            }
        }

    }

    fun playerState() {
        when (isPaused) {
            true -> {
                pause()
            }
            false -> {
                play()
            }
        }
    }

    /**
     * Both null and false unmute; the helper gets true only for an explicit true.
     */
    private fun mute(b: Boolean?) {
        when (b) {
            true -> {
                ytPlayer?.mute()
            }
            else -> {
                ytPlayer?.unMute()
            }
        }

        playerHelper?.toggleAudio(b == true)
    }

    /**
     * Position is in seconds. The helper receives millis, so 5 becomes 5000. YouTube clamps
     * negatives to 0, and the helper gets the value unclamped.
     */
    fun seekTo(position: Long) {
        // Seek by millis
        playerHelper?.seekTo(position * 1000)
        // Seek by seconds
        ytPlayer?.seekTo(max(0f, position.toFloat()))
    }

    /**
     * Each call is skipped when its player is null, so one call serves whichever player is active.
     */
    private fun play() {
        ytPlayer?.play()
        playerHelper?.play()
    }

    private fun pause() {
        ytPlayer?.pause()
        playerHelper?.pause()
    }

    /**
     * Hook called with true when ExoPlayer reports STATE_ENDED.
     */
    open fun analyticsRebufRatio(replay: Boolean) {
    }

    /**
     * Hook called with the PlaybackException message, or with null from the 10-second start
     * timeout.
     */
    open fun analyticsPlayFail(e: String?) {
    }

    /**
     * Returns 0 when no helper exists.
     */
    protected fun getCurrentPlaybackPosition(): Long {
        return playerHelper?.currentPosition ?: 0
    }
}
