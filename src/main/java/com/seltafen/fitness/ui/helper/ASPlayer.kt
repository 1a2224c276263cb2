package com.seltafen.fitness.ui.helper

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView

/**
 * ExoPlayer behind a PlayerView. A second stream of the same video (for example with music) can be
 * prepared alongside and swapped in; the calls always act on the stream being shown.
 */
class ASPlayer(private val playerView: PlayerView, private var mute: Boolean) {

    private val mainPlayer: ExoPlayer = newPlayer()
    private var altPlayer: ExoPlayer? = null

    /**
     * True while the parallel stream is the one shown.
     */
    var isAltPlaying: Boolean = false
        private set

    private val currentPlayer: ExoPlayer
        get() = if (isAltPlaying) altPlayer ?: mainPlayer else mainPlayer

    private val progressHandler = Handler(Looper.getMainLooper())
    private val _playbackProgressLiveData = MutableLiveData<PlaybackProgress>()
    val playbackProgressLiveData: LiveData<PlaybackProgress> = _playbackProgressLiveData

    private val progressUpdate = object : Runnable {
        override fun run() {
            postProgress()
            progressHandler.postDelayed(this, 1000)
        }
    }

    init {
        playerView.player = mainPlayer
    }

    /**
     * Loads url into the main stream, reports its events to listener and starts playing.
     */
    val play: (String, Player.Listener) -> Unit = { url, listener ->
        mainPlayer.addListener(listener)
        mainPlayer.setMediaItem(MediaItem.fromUri(url))
        mainPlayer.prepare()
        mainPlayer.playWhenReady = true
    }

    fun play() {
        currentPlayer.playWhenReady = true
    }

    fun pause() {
        currentPlayer.playWhenReady = false
    }

    fun stop() {
        currentPlayer.stop()
    }

    fun seekTo(positionMs: Long) {
        currentPlayer.seekTo(positionMs.coerceAtLeast(0L))
    }

    val currentPosition: Long
        get() = currentPlayer.currentPosition

    val isPlayWhenReady: Boolean
        get() = currentPlayer.playWhenReady

    /**
     * Length of the shown stream in ms, 0 while unknown.
     */
    fun duration(): Long = currentPlayer.duration.takeIf { it != C.TIME_UNSET } ?: 0L

    fun toggleAudio(mute: Boolean) {
        this.mute = mute
        currentPlayer.volume = if (mute) 0f else 1f
    }

    /**
     * Prepares url as the parallel stream, paused until swapPlayer shows it.
     */
    fun prepareParallelVideo(url: String, listener: Player.Listener) {
        val player = altPlayer ?: newPlayer().also { altPlayer = it }
        player.addListener(listener)
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = false
    }

    /**
     * Shows the other stream in place of the current one, keeping the play/pause state.
     */
    fun swapPlayer() {
        val alt = altPlayer ?: return
        val from = currentPlayer
        val playing = from.playWhenReady
        from.playWhenReady = false
        isAltPlaying = !isAltPlaying
        val to = if (isAltPlaying) alt else mainPlayer
        to.volume = if (mute) 0f else 1f
        playerView.player = to
        to.playWhenReady = playing
        onPlayerStateChange()
    }

    /**
     * Call on every state change: progress is reported every second while the stream plays.
     */
    fun onPlayerStateChange() {
        progressHandler.removeCallbacks(progressUpdate)
        if (currentPlayer.playbackState == Player.STATE_READY) {
            progressHandler.post(progressUpdate)
        } else {
            postProgress()
        }
    }

    fun removeListener(listener: Player.Listener) {
        mainPlayer.removeListener(listener)
        altPlayer?.removeListener(listener)
    }

    fun releasePlayer() {
        progressHandler.removeCallbacks(progressUpdate)
        playerView.player = null
        mainPlayer.release()
        altPlayer?.release()
        altPlayer = null
    }

    private fun postProgress() {
        val player = currentPlayer
        _playbackProgressLiveData.value = PlaybackProgress(
            player.currentPosition / 1000,
            duration() / 1000,
            player.bufferedPosition / 1000
        )
    }

    private fun newPlayer(): ExoPlayer =
        ExoPlayer.Builder(playerView.context).build().apply {
            volume = if (mute) 0f else 1f
        }
}
