/*
 * Binds intro video cells in a RecyclerView and drives the video that plays inside them. Binding
 * fills in the thumbnail, title and subtitle from the cell's template layout and sends taps to the
 * intro video listener. URLs that contain "youtube" go to the embedded YouTube view, and any other
 * URL goes to the ExoPlayer helper. Both players share one control path: play, pause and seekTo
 * act on whichever player is set. A finished video of either kind is sent back to position zero
 * and played again, so it loops.
 */
package com.seltafen.fitness.intro.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.intro.IntroVideoCell
import com.seltafen.fitness.intro.adapters.IntroAdapter
import com.seltafen.fitness.support.extension.loadImagePlaceHolder
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.optimizedImageUrl
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.helper.ASPlayer
import com.seltafen.fitness.ui.workout.ASYoutubePlayerListener
import com.google.android.exoplayer2.Player
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerError
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.PlayerUiController
import kotlinx.android.synthetic.main.item_intro_video.view.*
import kotlin.math.max

class IntroVideoDelegate(
    val lifeCycleOwner: LifecycleOwner,
    val onIntroVideoListener: IntroAdapter.OnIntroVideoListener
) :
    AbsListItemAdapterDelegate<IntroVideoCell, Cell, IntroVideoDelegate.IntroVideoViewHolder>() {

    /**
     * These fields are held by the delegate, not by a view holder, so every bound row shares the
     * same players.
     */
    private lateinit var playerEventListener: PlayerEventListener
    private lateinit var playerHelper: ASPlayer
    /**
     * Stays null until the YouTube player reports ready, so the YouTube calls in play, pause and
     * seekTo do nothing before that.
     */
    private var ytPlayer: YouTubePlayer? = null

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is IntroVideoCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): IntroVideoViewHolder {
        return IntroVideoViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_intro_video, parent, false)
        )
    }

    override fun onBindViewHolder(
        item: IntroVideoCell,
        holder: IntroVideoViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    /**
     * Inner class so the click listeners can reach the delegate's intro video listener.
     */
    inner class IntroVideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: IntroVideoCell) = with(itemView) {
            with(item) {
                // The thumbnail and the two click targets are only set up when the cell has a URL.
                if (url.isNullOrEmpty().not()) {
                    thumbnail?.let {
                        ivImage.loadImagePlaceHolder(optimizedImageUrl(it))
                    }
                    ivImage.setOnClickListener {
                        onIntroVideoListener.onVideoClicked(item)
                    }
                    ivPlayBtn.setOnClickListener {
                        onIntroVideoListener.onVideoClicked(item)
                    }
                }

                // videoEnabled is nullable, so the card shows only when it is exactly true and a
                // URL is present.
                Visibility(templateLayout.videoEnabled == true && url.isNullOrEmpty().not(), videoCard)
                Visibility(templateLayout.subHeading.isNullOrEmpty().not(), tvSubTitle)
                // A missing or empty heading falls back to the text for the
                // "noIntroVideoPlaceholder" key, with the string resource passed as the default.
                tvTitle.text =
                    if (templateLayout.heading.isNullOrEmpty()
                            .not()
                    ) templateLayout.heading else keyToString(
                        itemView.context,
                        "noIntroVideoPlaceholder",
                        R.string.noIntroVideoPlaceholder
                    )
                tvSubTitle.text = templateLayout.subHeading


                // The user name and the next arrow follow the same subheading rule as the
                // subtitle.
                Visibility(templateLayout.subHeading.isNullOrEmpty().not(), tvUserName, tvNextArrow)

                // The innermost with is the one over the item, so the label passes the
                // IntroVideoCell to the listener.
                mockDesc.setOnClickListener { onIntroVideoListener.onReadMoreClicked(this@with) }
            }
        }
    }

    /**
     * On STATE_ENDED it restarts the video and then forwards every state to the view's progress
     * and playback handling.
     */
    private inner class PlayerEventListener(val itemView: View) : Player.Listener {

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                onVideoComplete()
            }
            itemView.onPlayerStateChange(playbackState)
        }
    }

    // YouTube links play in the embedded YouTube player, anything else in the ExoPlayer helper
    private fun View.resolveUrl(url: String): Any? =
        if (url.contains("youtube")) {
            // The video id is the text after the first "v=" up to any "&", e.g. "watch?v=abc"
            // gives "abc". Without "v=" the views stay as they are and null is returned.
            url.split("v=").getOrNull(1)?.substringBefore("&")?.let { id ->
                Visibility(false, pvVideoPlayer)
                Visibility(true, ytPlayerView)
                // Registering the view as a lifecycle observer ties the YouTube view to the
                // owner's lifecycle.
                lifeCycleOwner.lifecycle.addObserver(ytPlayerView)
                ytPlayerView.addYouTubePlayerListener(object : ASYoutubePlayerListener() {
                    override fun onReady(youTubePlayer: YouTubePlayer) {
                        this@resolveUrl.onYTPlayerReady(id, youTubePlayer)
                    }

                    override fun onStateChange(
                        youTubePlayer: YouTubePlayer,
                        state: PlayerState
                    ) {
                        super.onStateChange(youTubePlayer, state)
                        // An ended YouTube video loops through onVideoComplete instead of going to
                        // the state handler.
                        if (state == PlayerState.ENDED)
                            onVideoComplete()
                        else
                            this@resolveUrl.onYTPlayerStateChange(youTubePlayer, state)
                    }

                    override fun onError(youTubePlayer: YouTubePlayer, error: PlayerError) {
                        super.onError(youTubePlayer, error)
                        this@resolveUrl.onYTPlayerError(youTubePlayer, error)
                    }
                })
            }
        } else
            onPlayableUrl(url)


    private fun View.onPlayableUrl(url: String) {
        playerHelper.play(url, playerEventListener)
    }

    /**
     * Stores the player so the shared controls can reach it. Cueing loads the video at zero
     * seconds without starting it. The VIDEO_CUED state that follows then starts playback.
     */
    private fun View.onYTPlayerReady(videoId: String, youTubePlayer: YouTubePlayer?): PlayerUiController {
        Visibility(false, progressBar)
        ytPlayer = youTubePlayer
        youTubePlayer?.cueVideo(videoId, 0f)
        return ytPlayerView.playerUiController.showPlayPauseButton(false)
    }

    /**
     * Looping: seekTo(0) sends 0 ms to the helper and 0 s to YouTube, and then both are told to
     * play.
     */
    private fun onVideoComplete() {
        seekTo(0)
        play()
    }

    private fun View.onYTPlayerStateChange(
        youTubePlayer: YouTubePlayer,
        state: PlayerState
    ) {
        ytPlayerView.playerUiController.apply {

        }
        // Starting playback on VIDEO_CUED makes a cued video play by itself. The progress bar
        // tracks buffering.
        when (state) {
            PlayerState.VIDEO_CUED -> play()
            PlayerState.PLAYING -> Visibility(false, progressBar)
            PlayerState.BUFFERING -> Visibility(true, progressBar)
            else -> Unit
        }
    }

    private fun View.onYTPlayerError(
        youTubePlayer: YouTubePlayer,
        error: PlayerError
    ) {
        Visibility(false, progressBar)
    }

    /**
     * The helper is told about the change first. STATE_READY then hides the progress bar and
     * starts playback, so a prepared stream plays at once.
     */
    private fun View.onPlayerStateChange(playbackState: Int) {
        playerHelper.onPlayerStateChange()
        when (playbackState) {
            Player.STATE_IDLE -> {
                Visibility(false, progressBar)
            }
            Player.STATE_BUFFERING -> {
                Visibility(true, progressBar)
            }
            Player.STATE_READY -> {
                Visibility(false, progressBar)
                play()
            }
        }
    }

    // position is in seconds; the ExoPlayer helper expects milliseconds
    fun seekTo(position: Long) {
        // For example, seekTo(5) gives the helper 5000 and gives YouTube 5.0f. Only the YouTube
        // value is clamped, so -3 becomes 0.
        playerHelper.seekTo(position * 1000)
        ytPlayer?.seekTo(max(0, position).toFloat())
    }

    /**
     * Both players are driven together. The YouTube call is skipped while ytPlayer is null.
     */
    private fun play() {
        ytPlayer?.play()
        playerHelper.play()
    }

    private fun pause() {
        ytPlayer?.pause()
        playerHelper.pause()
    }

    private fun release() {
        // The guard skips cleanup when the helper was never assigned. Otherwise the player is
        // released before its listener is removed.
        if (this::playerHelper.isInitialized) {
            playerHelper.releasePlayer()
            playerHelper.removeListener(playerEventListener)
        }
    }
}
