/*
 * Picks a player for each media URL and sends playback commands and buffering analytics through
 * it. `resolveUrl` routes the URL. Vimeo links are turned into a playable link through the view
 * model and then reach `onPlayableUrl`, as plain URLs do. YouTube links go to the YouTube view,
 * and GIFs go to `setUpGif`. Play, pause, seek, mute and stop are sent to both the ExoPlayer
 * helper and any YouTube player. `PlayerEventListener` uses `bufferStartTime` and `totalWaitTime`
 * to log start time, failures and rebuffer ratio before passing each state on to the subclass.
 */
package com.seltafen.fitness.ui.workout

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.seltafen.fitness.base.BaseFitbudFragment
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.dump
import com.seltafen.fitness.ui.enums.MediaEnums
import com.seltafen.fitness.ui.helper.ASPlayer
import com.seltafen.fitness.ui.helper.PlaybackProgress
import com.seltafen.repository.data.vimeo.VimeoConfig
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.util.AnalyticsUtils
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerError
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import kotlin.math.max

abstract class BaseASPlayerFragment : BaseFitbudFragment<LiveWorkoutViewModel>() {

    override val viewModel: LiveWorkoutViewModel by sharedViewModel()
    val appPreference: AppPreference by inject()
    lateinit var liveViewModel: LiveWorkoutViewModel
    /**
     * Built on first use and reads `liveViewModel`, so touching it before `viewInitialization`
     * throws an uninitialized-property error. The mute flag is read only at creation.
     */
    internal val playerHelper: ASPlayer by lazy {
        ASPlayer(playerView(), liveViewModel.shouldMute())
    }

    /**
     * Two listener instances exist so that `onPlaybackStateChanged` can tell by identity which
     * stream an event came from. This one is public; `onPlayableUrl` registers only the private
     * one.
     */
    val altPlayerEventListener = PlayerEventListener()
    private val playerEventListener = PlayerEventListener()

    /**
     * Epoch millis when waiting for READY began; 0 means no wait is being timed.
     */
    private var bufferStartTime = 0L
    /**
     * Whole seconds spent waiting, summed. 0 means READY has not been reached since the last
     * `onPlayableUrl`.
     */
    private var totalWaitTime = 0
    private var markVideoComplete = false
    /**
     * In seconds, taken at the last `pause`. It is read by `getCurrentPlaybackPosition` and as a
     * fallback in `analyticsRebufRatio`.
     */
    private var playbackPosition: Long = 0
    internal var ytPlayer: YouTubePlayer? = null
    var youtubePlayerListener: ASYoutubePlayerListener? = null
    /**
     * Completed and total seconds, written in place by the YouTube listener.
     */
    internal val ytPlaybackProgress = PlaybackProgress(0, 0, 0)

    private var url = ""
    protected var altUrl = ""
    protected var isYoutubePlayer = false
    protected abstract fun getLiveWorkoutViewModel(): LiveWorkoutViewModel

    protected abstract fun playerView(): PlayerView
    protected abstract fun ytPlayerView(): YouTubePlayerView
    protected abstract fun onPlayerStateChange(playbackState: Int)
    protected abstract fun onVideoComplete()
    protected abstract fun onYTPlayerReady(videoId: String?, youTubePlayer: YouTubePlayer)
    protected abstract fun onYTPlayerError(youTubePlayer: YouTubePlayer, error: PlayerError)
    protected abstract fun onYTPlayerStateChange(youTubePlayer: YouTubePlayer, state: PlayerState)
    open fun onYTPlaybackProgress(playbackProgress: PlaybackProgress) {
    }

    open fun placeholderView(): AppCompatImageView? = null
    open fun onVimeoFailed() {
        return
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        liveViewModel = getLiveWorkoutViewModel()
    }

    /**
     * Ratio is wait / (wait + position in seconds). For example, 3 s waited at a 57 s position
     * gives 3/60 = 0.05. A position of 0 falls back to the last paused position. Nothing is logged
     * for an empty `url`, and any exception is dropped.
     */
    private fun analyticsRebufRatio(replay: Boolean) {
        try {
            val playPos = playerHelper.currentPosition / 1000
            if (url.isNotEmpty()) {
                val time = if (playPos == 0L) playbackPosition else playPos
                val percent = totalWaitTime.toDouble() / (totalWaitTime + time)
                dump("Ratio: $percent totalWaitTime: $totalWaitTime Position: $time")
                val uri = Uri.parse(url)
                val map = hashMapOf(
                    "ratio" to percent.toString(),
                    "url" to (uri?.lastPathSegment ?: ""),
                    "replay" to replay.toString()
                )

                AnalyticsUtils.logEvent("play_rebuf_ratio", map)
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Only the URL's last path segment is sent, never the full URL.
     */
    private fun analyticsPlayFail(e: String?) {
        val uri = Uri.parse(url)
        val map = hashMapOf("error_msg" to (e ?: ""), "url" to (uri?.lastPathSegment ?: ""))

        AnalyticsUtils.logEvent("play_fail", map)
    }

    /**
     * Checks run in order: Vimeo, then YouTube, then a `.gif` suffix, else direct playback. The
     * first two are substring checks, so a URL matching both goes to Vimeo. Every route ends by
     * calling `verifyStreamTypeForChromecast(false)`.
     */
    open fun resolveUrl(url: String) {
        if (url.contains(MediaEnums.VIMEO.value)) {
            val uri = Uri.parse(url)
            // The Vimeo id is the last path segment. The observer is tied to the view lifecycle. A
            // successful result without a `playableLink` plays nothing and does not call
            // `onVimeoFailed`.
            uri?.lastPathSegment?.let { id ->
                liveViewModel.getVimeoConfig(id).observe(viewLifecycleOwner) {
                    if (it.isSuccessful()) {
                        val vimeoConfig = it.data() as? VimeoConfig
                        vimeoConfig?.let { link -> vimeoConfig.playableLink?.let(::onPlayableUrl) }
                    } else {
                        onVimeoFailed()
                    }
                }
            }
        } else if (url.contains(MediaEnums.YOUTUBE.value)) {
            // The id is the text after the first "v=", up to any "&". With no "v=", nothing is
            // loaded.
            val videoId = url.split("v=").getOrNull(1)?.substringBefore("&")
            videoId?.also {
                Visibility(false, playerView())
                Visibility(true, ytPlayerView())
                // The first YouTube URL registers a listener, and `onReady` delivers the player.
                // Later URLs reuse `ytPlayer` directly. If a listener exists but `ytPlayer` is
                // still null, this call starts nothing.
                if (youtubePlayerListener == null) {
                    youtubePlayerListener = ASYoutubePlayerListenerImpl(videoId)
                    ytPlayerView().addYouTubePlayerListener(youtubePlayerListener!!)
                } else if (ytPlayer != null) {
                    onYTPlayerReady(videoId, ytPlayer!!)
                }
            }
        } else if (url.endsWith(".gif")) {
            setUpGif(url)
        } else {
            this@BaseASPlayerFragment.onPlayableUrl(url)
        }
        verifyStreamTypeForChromecast(false)
    }

    /**
     * Restarts timing: `bufferStartTime` is set to now and `totalWaitTime` to 0, so the next READY
     * logs a fresh start time.
     */
    open fun onPlayableUrl(url: String) {
        Visibility(true, playerView())
        Visibility(false, ytPlayerView())
        bufferStartTime = System.currentTimeMillis()
        totalWaitTime = 0
        this@BaseASPlayerFragment.url = url
        // Reports a failed start if playback has not become ready within 10 seconds.
        Looper.myLooper()?.let { looper ->
            Handler(looper).postDelayed({
                // Fires only if the fragment is still shown and no READY has been reached.
                if (activity != null && !isDetached && isVisible && totalWaitTime == 0 &&
                    bufferStartTime > 0L
                ) {
                    analyticsPlayFail(null)
                }
            }, 10000)
        }
        playerHelper.play(url, playerEventListener)
    }

    /**
     * Stays paused while the pause flag is true or speech is playing; otherwise resumes.
     */
    protected open fun playerState() {
        if (liveViewModel.pauseListener.value == true || liveViewModel.isUttering()) {
            pause()
        } else {
            play()
        }
    }

    /**
     * A null flag counts as unmuted.
     */
    protected fun mute(b: Boolean?) {
        if (b == true) {
            ytPlayer?.mute()
        } else {
            ytPlayer?.unMute()
        }
        playerHelper.toggleAudio(b ?: false)
    }

    /**
     * Converts milliseconds to whole seconds for `playbackPosition`.
     */
    protected fun pause() {
        ytPlayer?.pause()
        playerHelper.pause()
        playbackPosition = playerHelper.currentPosition / 1000
    }

    protected fun play() {
        ytPlayer?.play()
        playerHelper.play()
    }

    /**
     * ExoPlayer works in milliseconds from its own position. YouTube works in seconds from the
     * last reported second, clamped at 0. For example, completed 42 forward 10 gives 52 s.
     */
    open fun forward(seconds: Long = 10) {
        playerHelper.seekTo(playerHelper.currentPosition + 1000 * seconds)
        ytPlayer?.seekTo(max(0L, ytPlaybackProgress.completed.toInt() + seconds).toFloat())
    }

    open fun rewind(seconds: Long = 10) {
        playerHelper.seekTo(playerHelper.currentPosition - 1000 * seconds)
        ytPlayer?.seekTo(max(0L, ytPlaybackProgress.completed.toInt() - seconds).toFloat())
    }

    /**
     * `position` is in seconds and is multiplied by 1000 for ExoPlayer.
     */
    open fun seekTo(position: Long) {
        playerHelper.seekTo(1000 * position)
        ytPlayer?.seekTo(max(0L, position).toFloat())
    }

    protected fun stop() {
        playerHelper.stop()
        ytPlayer?.pause()
    }

    /**
     * Releases the player first, then detaches both listeners.
     */
    protected fun releasePlayer() {
        playerHelper.releasePlayer()
        playerHelper.removeListener(playerEventListener)
        playerHelper.removeListener(altPlayerEventListener)
    }

    /**
     * Released on fragment destroy, not on view destroy, so the player outlives a destroyed view.
     */
    override fun onDestroy() {
        super.onDestroy()
        releasePlayer()
    }

    fun getCurrentPlaybackPosition(): Long = playbackPosition

    /**
     * Hides both players and shows the placeholder with the workout image while casting.
     */
    protected fun onChromeCastStarted() {
        Visibility(false, playerView())
        Visibility(false, ytPlayerView())
        Visibility(true, placeholderView())
        placeholderView()?.loadImage(liveViewModel.getWorkoutPlaceholder())
    }

    /**
     * Shows the YouTube view or the ExoPlayer view according to `isYoutubePlayer`.
     */
    protected fun onChromeCastEnded() {
        if (isYoutubePlayer) {
            Visibility(true, ytPlayerView())
            Visibility(false, playerView())
        } else {
            Visibility(false, ytPlayerView())
            Visibility(true, playerView())
        }
        Visibility(false, placeholderView())
    }

    open fun setUpGif(gifUrl: String) {
        return
    }

    open fun verifyStreamTypeForChromecast(isAltVideo: Boolean = false) {
        return
    }

    /**
     * Forwards YouTube callbacks to the subclass hooks. It keeps the video id it was created with
     * for `onYTPlayerReady`.
     */
    inner class ASYoutubePlayerListenerImpl(private val videoId: String?) :
        ASYoutubePlayerListener() {
        override fun onReady(youTubePlayer: YouTubePlayer) {
            super.onReady(youTubePlayer)
            onYTPlayerReady(videoId, youTubePlayer)
        }

        override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerState) {
            super.onStateChange(youTubePlayer, state)
            // ENDED goes to `onVideoComplete` instead of `onYTPlayerStateChange`, so the subclass
            // never sees ENDED there.
            if (state == PlayerState.ENDED) {
                onVideoComplete()
            } else {
                onYTPlayerStateChange(youTubePlayer, state)
            }
        }

        override fun onError(youTubePlayer: YouTubePlayer, error: PlayerError) {
            super.onError(youTubePlayer, error)
            onYTPlayerError(youTubePlayer, error)
        }

        override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
            super.onCurrentSecond(youTubePlayer, second)
            // The same `PlaybackProgress` object is changed and passed each time, so a receiver
            // holding it sees later values.
            ytPlaybackProgress.completed = second.toLong()
            onYTPlaybackProgress(ytPlaybackProgress)
        }

        override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {
            super.onVideoDuration(youTubePlayer, duration)
            ytPlaybackProgress.total = duration.toLong()
            onYTPlaybackProgress(ytPlaybackProgress)
        }
    }

    inner class PlayerEventListener : Player.Listener {
        override fun onPlayerError(e: PlaybackException) {
            super.onPlayerError(e)
            // Logged with an empty message when the exception has none.
            analyticsPlayFail(e.message)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            val listener = this
            // Drops events from whichever listener does not match the stream currently playing
            // (alt or main).
            if (playerHelper.isAltPlaying && listener != altPlayerEventListener) return
            if (!playerHelper.isAltPlaying && listener != playerEventListener) return
            when (playbackState) {
                Player.STATE_READY -> {
                    // Active playback.
                    if (bufferStartTime > 0L) {
                        // Integer seconds of waiting, rounded down. For example, 2.7 s gives 2.
                        val secondsWatched =
                            ((System.currentTimeMillis() - bufferStartTime) / 1000).toInt()
                        val map = hashMapOf<String, String>()
                        bufferStartTime = 0
                        // A zero total means this is the first READY since the URL was set, so the
                        // start-up delay is logged. The total is kept at least 1 once playback has
                        // started.
                        if (totalWaitTime == 0) {
                            val uri = Uri.parse(url)
                            map["seconds"] = secondsWatched.toString()
                            map["url"] = uri?.lastPathSegment ?: ""
                            map["replay"] = "false"
                            AnalyticsUtils.logEvent("play_start_time", map)
                        }
                        // For example, a first wait of 0.4 s gives max(0, 1) = 1. A later 2 s
                        // rebuffer then makes the total 3.
                        totalWaitTime = max(totalWaitTime + secondsWatched, 1)
                    }
                }
                Player.STATE_BUFFERING -> {
                    // Rebuffers are timed only after playback has started. The first wait is timed
                    // from `onPlayableUrl`.
                    if (totalWaitTime > 0) {
                        bufferStartTime = System.currentTimeMillis()
                    }
                }
                Player.STATE_ENDED -> {
                    analyticsRebufRatio(true)
                    // Setting the total to 1 keeps a following READY from logging a non-replay
                    // start time. A replay start of 0 seconds is logged instead.
                    totalWaitTime = 1
                    onVideoComplete()
                    val map = hashMapOf<String, String>()
                    val uri = Uri.parse(url)
                    map["seconds"] = "0"
                    map["url"] = uri?.lastPathSegment ?: ""
                    map["replay"] = "true"
                    AnalyticsUtils.logEvent("play_start_time", map)
                }
            }
            // Every state from the active listener reaches the subclass, including states not
            // handled above.
            onPlayerStateChange(playbackState)
        }
    }
}
