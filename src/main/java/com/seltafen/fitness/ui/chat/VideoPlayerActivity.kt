/*
 * Plays one video full screen, either through ExoPlayer from the "video_url" extra or through an
 * embedded YouTube player from the "key_youtube_video_id" extra, configured by intent extras for
 * mute, square crop, looping, start position and a send button. The ExoPlayer is built in onStart
 * or onResume and released in onStop or onPause, depending on API level. releasePlayer saves
 * position, window and play state into fields, and the next playVideo restores them. Leaving by
 * back or by a non-looping end returns RESULT_OK with the current position and play state.
 */
package com.seltafen.fitness.ui.chat

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.constraintlayout.widget.ConstraintLayout
import com.seltafen.fitness.R
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.core.BaseScopeActivity
import com.seltafen.fitness.ui.core.BaseViewModel
import com.seltafen.fitness.ui.workout.ASYoutubePlayerListener
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.Util
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import kotlinx.android.synthetic.main.fragment_video_preview.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import kotlin.math.max

class VideoPlayerActivity : BaseScopeActivity<BaseViewModel>() {
    override val viewModel: BaseViewModel by viewModel()

    /**
     * Null whenever no ExoPlayer exists, before playVideo or after releasePlayer; onResume uses
     * this to decide whether to rebuild it.
     */
    var player: ExoPlayer? = null

    private var ytPlayer: YouTubePlayer? = null


    /**
     * When set, the send button finishes with RESULT_OK but no extras, unlike onBackPressed, which
     * attaches position and play state.
     */
    var isSendingPreview = false
    var forceMute  = false

    /**
     * Read only by the ExoPlayer end-of-stream branch; the YouTube path restarts on end regardless
     * of this flag.
     */
    var loopPlayback = false


    /**
     * Milliseconds, handed to ExoPlayer seekTo together with currentWindow; set from the intent
     * and from releasePlayer.
     */
    private var playbackPosition: Long = 0
    private var currentWindow: Int = 0
    /**
     * Stays null until the first release, so the first playVideo falls back to the
     * "key_default_play" extra.
     */
    private var savedPlayWhenReady: Boolean? = null
    var forceSquare = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ivClose.setOnClickListener {
            onBackPressed()
        }

        isSendingPreview = intent?.getBooleanExtra("sending_preview", false) ?: false
        loopPlayback = intent?.getBooleanExtra("key_loop_playback", false) ?: false

        if (isSendingPreview) {
            Visibility(true, ivSend)

            ivSend.setSafeOnClickListener {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }

        // Only a positive start position overrides the field's initial 0.
        val playbackPosition = intent.getLongExtra("key_playback_position", 0)
        if (playbackPosition > 0) {
            this.playbackPosition = playbackPosition
        }

        intent.getStringExtra("key_youtube_video_id")?.let {
            setUpYoutubeVideo(it)
        }

        // Read in onCreate, before onStart or onResume call playVideo, so the first player already
        // sees it.
        forceMute = intent.getBooleanExtra("key_force_mute", false)

        forceSquare = intent.getBooleanExtra("key_force_square", false)
        refreshUI()

        playerView.setOnClickListener {
            controls.show()
        }
    }


    /**
     * A "1:1" ratio makes ConstraintLayout size the view square, and ZOOM fills that square by
     * cropping; without forceSquare the ratio is cleared and resizeMode is left unchanged.
     */
    private fun refreshUI() {
        (playerView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio =
            if (forceSquare) "1:1" else null

        if (forceSquare)
            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM

    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_video_preview
    }

    /**
     * From API 24 the player lives from onStart to onStop, so it keeps playing while visible but
     * not focused; below that it lives from onResume to onPause.
     */
    override fun onStart() {
        super.onStart()
        if (Util.SDK_INT >= Build.VERSION_CODES.N) {
            intent?.getStringExtra("video_url")?.let {
                playVideo(it)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // On API 24 and above, onStart has usually built the player already, and the null check
        // keeps a second one from being created.
        if (Util.SDK_INT < Build.VERSION_CODES.N || player == null) {
            intent?.getStringExtra("video_url")?.let {
                playVideo(it)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (Util.SDK_INT < Build.VERSION_CODES.N) {
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT >= Build.VERSION_CODES.N) {
            releasePlayer()
        }
    }

    /**
     * Falls back to 0 when no ExoPlayer exists, for example during YouTube playback.
     */
    private fun getCurrentPosition(): Long {
        return (player?.currentPosition ?: 0)
    }

    override fun onBackPressed() {
        val resultIntent = Intent()
        resultIntent.putExtra("key_playback_position", getCurrentPosition())
        resultIntent.putExtra("key_playback_state", player?.playWhenReady ?: false)
        setResult(Activity.RESULT_OK, resultIntent)
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // If the activity is destroyed while the device is in landscape, it requests portrait
        // before going away.
        if ((this@VideoPlayerActivity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    private fun playVideo(videoUrl: String) {
        player = ExoPlayer.Builder(this, DefaultRenderersFactory(this)).build()
        Visibility(true, progressBar)

        // Muted sets volume to 0; otherwise the player's current volume is written back unchanged.
        player?.audioComponent?.volume = if (forceMute) {
            0f
        } else (player?.volume ?: 0f)

        playerView.player = player
        controls.player = player
        // Playback starts automatically unless the caller passes false; a rebuilt player keeps the
        // play state saved by releasePlayer.
        player?.playWhenReady = savedPlayWhenReady ?: intent.getBooleanExtra("key_default_play", true)

        val mediaSource = if ((Uri.parse(videoUrl).path?.endsWith("m3u8")) == true) {
            HlsMediaSource.Factory(mediaDataSourceFactory)
                .setLoadErrorHandlingPolicy(ASPlayerPolicy())
                .createMediaSource(MediaItem.fromUri(Uri.parse(videoUrl)))
        } else {
            ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                .setLoadErrorHandlingPolicy(ASPlayerPolicy())
                .createMediaSource(MediaItem.fromUri(Uri.parse(videoUrl)))
        }

        // seekTo after prepare restores the saved window and position, which are 0 and the intent
        // position on first start.
        player?.prepare(mediaSource)
        player?.seekTo(currentWindow, playbackPosition)

        player?.addListener(object : Player.Listener {
            // The progress bar shown above stays visible until the first READY or IDLE state
            // arrives.
            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                when (playbackState) {
                    Player.STATE_IDLE -> {
                        Visibility(false, progressBar)
                    }

                    Player.STATE_BUFFERING -> {
                        Visibility(true, progressBar)
                    }

                    Player.STATE_READY -> {
                       Visibility(false, progressBar)
                    }

                    Player.STATE_ENDED -> {
                       if(!loopPlayback) {
                           // onBackPressed sets the result with the final position and finishes
                           // the activity.
                           onBackPressed()
                       } else {
                           // Uses the shared helper, so 0 seconds becomes 0 ms for ExoPlayer.
                           seekTo(0)
                           play()
                       }
                    }
                }

            }
        })
    }

    /**
     * Data source factory used to build the media sources for playback.
     */
    private val mediaDataSourceFactory: DefaultDataSourceFactory by lazy {
        DefaultDataSourceFactory(
            this,
            Util.getUserAgent(this, getString(R.string.app_name))
        )
    }

    /**
     * Snapshot must happen before release(); nulling the field afterwards makes play() skip
     * ExoPlayer and lets onResume rebuild it.
     */
    private fun releasePlayer() {
        player?.let {
            playbackPosition = it.currentPosition
            currentWindow = it.currentWindowIndex
            savedPlayWhenReady = it.playWhenReady
            it.release()
        }
        player = null
    }

    /**
     * Hides the ExoPlayer view and registers the YouTube view as a lifecycle observer so it
     * follows the activity's lifecycle; an ENDED state goes to onVideoComplete, and every other
     * state goes to onYTPlayerStateChange.
     */
    private fun setUpYoutubeVideo(videoId: String) {
        Visibility(false, playerView)
        Visibility(true, ytPlayerView)
        lifecycle.addObserver(ytPlayerView)
        ytPlayerView.addYouTubePlayerListener(object : ASYoutubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                onYTPlayerReady(videoId, youTubePlayer)
            }

            override fun onStateChange(
                youTubePlayer: YouTubePlayer,
                state: PlayerConstants.PlayerState
            ) {
                super.onStateChange(youTubePlayer, state)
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

    /**
     * cueVideo loads the video at 0 seconds without playing; the resulting VIDEO_CUED state then
     * triggers play() in onYTPlayerStateChange.
     */
    private fun onYTPlayerReady(videoId: String, youTubePlayer: YouTubePlayer?) {
        Visibility(false, progressBar)
        ytPlayer = youTubePlayer
        ytPlayer?.cueVideo(videoId, 0F)
        ytPlayerView.playerUiController.showPlayPauseButton(false)
    }

    /**
     * On error the progress bar is hidden and nothing else happens.
     */
    private fun onYTPlayerError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
        Visibility(false, progressBar)
    }

    private fun onYTPlayerStateChange(
        youTubePlayer: YouTubePlayer,
        state: PlayerConstants.PlayerState
    ) {
        ytPlayerView.playerUiController?.apply {
        }
        when (state) {
            PlayerConstants.PlayerState.VIDEO_CUED -> {
                play()
            }
            PlayerConstants.PlayerState.PLAYING -> {
                Visibility(false, progressBar)
            }
            PlayerConstants.PlayerState.BUFFERING -> {
                Visibility(true, progressBar)
            }
            else -> {
            }
        }
    }

    /**
     * Calls both players; whichever reference is null is skipped, so it works for either mode.
     */
    private fun play() {
        ytPlayer?.play()
        player?.play()
    }

    /**
     * seek is in seconds: ExoPlayer takes milliseconds, so 3 becomes 3000, while the YouTube
     * player takes float seconds clamped to at least 0.
     */
    private fun seekTo(seek: Long) {
        player?.seekTo(seek*1000)
        ytPlayer?.seekTo(max(0L, seek).toFloat())
    }

    private fun onVideoComplete() {
        seekTo(0)
        play()
    }

    /**
     * Black system bars surround the full-screen video.
     */
    override fun statusBarColor(): Int = R.color.black
    override fun navigationBarColor(): Int = R.color.black


    // Retries HTTP load errors every 5 seconds, up to 60 times.
    private inner class ASPlayerPolicy(): DefaultLoadErrorHandlingPolicy() {
        /**
         * Non-HTTP errors get C.TIME_UNSET, which tells ExoPlayer not to retry and to report the
         * error.
         */
        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            return if (loadErrorInfo.exception is HttpDataSource.HttpDataSourceException) 5000 else C.TIME_UNSET
        }

        /**
         * With the 5000 ms delay, 60 retries cover roughly 300 seconds of HTTP failures before
         * loading is given up.
         */
        override fun getMinimumLoadableRetryCount(dataType: Int): Int {
            return 60
        }

    }


}
