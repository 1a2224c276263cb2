/*
 * Shows one media item per list row: either a Glide-loaded image, or a video played through a
 * YouTube player view or an ExoPlayer-backed ASPlayer. The player objects are fields of the
 * delegate, so every holder it binds shares them. Each video bind releases the previous ASPlayer,
 * replaces playerHelper and playerEventListener, and then resolves the URL. Callbacks from both
 * players go to state handlers that set the progress bar's visibility and restart playback from
 * zero when a video ends. The lifecycle observer, and the public and internal pause, resume and
 * seekTo, all use playerHelper, so they need a video bind to have happened first.
 */
package com.seltafen.fitness.nutrition.delegates

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.MediaCell
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.dump
import com.seltafen.fitness.support.utils.optimizedImageUrl
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.helper.ASPlayer
import com.seltafen.fitness.ui.workout.ASYoutubePlayerListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.PlayerUiController
import kotlin.math.max

class MediaDelegate(
    val lifeCycleOwner: LifecycleOwner,
) : AbsListItemAdapterDelegate<MediaCell, Cell, MediaDelegate.CardAdapterViewHolder>() {

    /**
     * Assigned anew on every video bind. Whether it is initialized also tells bind whether any
     * video bind has happened yet.
     */
    private lateinit var playerHelper: ASPlayer
    /**
     * Stays null until a YouTube view reports onReady, so until then the safe calls in pause,
     * resume, play and seekTo skip it.
     */
    private var ytPlayer: YouTubePlayer? = null
    /**
     * Rebuilt on each video bind so that it refers to that item's view. release() detaches the
     * previous one from the previous player.
     */
    private lateinit var playerEventListener: PlayerEventListener

    /**
     * Declared inner so that bind can read and replace the delegate's shared player fields.
     */
    inner class CardAdapterViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        fun bind(
            item: MediaCell
        ): Any? = with(itemView) {

                setIsRecyclable(false)

                // A null or empty videoUrl selects the image path. The view's tag records which
                // path was taken: false here, true in the video branch.
                if (item.videoUrl.isNullOrEmpty()) {
                    itemView.setTag(false)


                    Visibility(
                        false,
                        findViewById<View>(R.id.videoBackgroundView),
                        findViewById<YouTubePlayerView>(R.id.ytPlayerView),
                        findViewById<PlayerView>(R.id.pvVideoPlayer),
                        findViewById<ProgressBar>(R.id.progressBar),
                        findViewById<AppCompatImageView>(R.id.playPause),
                    )

                    Visibility(
                        true,
                        itemView.findViewById(R.id.videoBackgroundView),
                        itemView.findViewById(R.id.ivImage),
                    )

                    // A null imageUrl loads nothing. With isLowRes true, the image goes into
                    // ivImageSmall, holderImage gets true and videoBackgroundView gets false.
                    // Otherwise the image goes into ivImage with the flags reversed.
                    item.imageUrl?.let { url ->
                        val view = findViewById<AppCompatImageView>(
                            if (item.isLowRes) R.id.ivImageSmall else R.id.ivImage
                        )
                        Visibility(item.isLowRes, findViewById<CardView>(R.id.holderImage))
                        Visibility(!item.isLowRes, findViewById<View>(R.id.videoBackgroundView))
                        Glide.with(itemView.context).asBitmap()
                            .load(optimizedImageUrl(url))
                            .placeholder(R.drawable.ic_placeholder_big)
                            .into(object : CustomTarget<Bitmap>() {
                                // The placeholder is set while loading and again when Glide clears
                                // the request, so a reused target never shows a stale bitmap.
                                override fun onLoadStarted(placeholder: Drawable?) {
                                    view.setImageDrawable(placeholder)
                                }

                                override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap>?
                                ) {
                                    view.setImageBitmap(resource)
                                }

                                override fun onLoadCleared(placeholder: Drawable?) {
                                    view.setImageDrawable(placeholder)
                                }
                            })
                    }
                } else {
                    itemView.setTag(true)

                    Visibility(
                        true,
                        findViewById<ProgressBar>(R.id.progressBar),
                        findViewById<View>(R.id.videoBackgroundView),
                        findViewById<YouTubePlayerView>(R.id.ytPlayerView),
                        findViewById<PlayerView>(R.id.pvVideoPlayer),
                    )

                    Visibility(
                        false,
                        findViewById<AppCompatImageView>(R.id.ivImage),
                        findViewById<CardView>(R.id.holderImage)
                    )


                    // This must be read before the assignment two lines below, after which
                    // playerHelper is always initialized. It is true only on the delegate's first
                    // video bind, so the lifecycle observer is added once.
                    val firstVideoBind = !this@MediaDelegate::playerHelper.isInitialized
                    // Frees the player of the previously bound video item and removes its listener
                    // before both fields are overwritten.
                    release()
                    playerHelper = ASPlayer(findViewById(R.id.pvVideoPlayer), false)
                    playerEventListener =
                        PlayerEventListener(itemView)

                    // Ties playback to the host lifecycle
                    if (firstVideoBind) lifeCycleOwner.lifecycle.addObserver(object : LifecycleEventObserver {
                        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                            when (event) {
                                Lifecycle.Event.ON_PAUSE -> pause()
                                Lifecycle.Event.ON_RESUME -> resume()
                                Lifecycle.Event.ON_DESTROY -> release()
                                else -> {
                                }
                            }
                        }
                    })

                    // videoUrl is non-empty in this branch, and run passes it as this.
                    item.videoUrl?.run {
                        resolveUrl(itemView, this)
                    }
                }
            }
    }


    /**
     * position is in seconds. ASPlayer receives milliseconds, so 5 becomes 5000. The YouTube
     * player receives seconds as a float, clamped at zero, so -3 becomes 0f.
     */
    fun seekTo(position: Long) {
        playerHelper.seekTo(position * 1000)
        ytPlayer?.seekTo(max(0L, position).toFloat())
    }

    private fun resolveUrl(itemView: View, url: String): Any? {
        // Any URL containing "youtube" takes this path. The id is the text after the first "v="
        // up to the next "&", and a URL without "v=" returns null with no views changed.
        return if (url.contains("youtube")) {
            // For example, "watch?v=abc&t=10" splits into ["watch?", "abc&t=10"], and the id
            // becomes "abc".
            val videoId = url.split("v=").getOrNull(1)?.substringBefore("&") ?: return null

            Visibility(false, itemView.findViewById<PlayerView>(R.id.pvVideoPlayer))
            Visibility(true, itemView.findViewById<YouTubePlayerView>(R.id.ytPlayerView))

            // Both this registration and the listener below are added on every bind of a YouTube
            // URL.
            lifeCycleOwner.lifecycle
                .addObserver((itemView.findViewById<YouTubePlayerView>(R.id.ytPlayerView)))

            itemView.findViewById<YouTubePlayerView>(R.id.ytPlayerView)
                .addYouTubePlayerListener(object : ASYoutubePlayerListener() {
                    override fun onReady(youTubePlayer: YouTubePlayer) {
                        onYTPlayerReady(itemView, videoId, youTubePlayer)
                    }

                    override fun onStateChange(
                        youTubePlayer: YouTubePlayer,
                        state: PlayerConstants.PlayerState
                    ) {
                        super.onStateChange(youTubePlayer, state)
                        // An ENDED state restarts the video instead of reaching the state handler.
                        if(state == PlayerConstants.PlayerState.ENDED){
                            onVideoComplete()
                        }else {
                            onYTPlayerStateChange(itemView, youTubePlayer, state)
                        }
                    }

                    override fun onError(
                        youTubePlayer: YouTubePlayer,
                        error: PlayerConstants.PlayerError
                    ) {
                        super.onError(youTubePlayer, error)
                        onYTPlayerError(itemView, youTubePlayer, error)
                    }
                })
        } else {
            // Any other URL goes to ASPlayer. Its Unit result becomes the return value.
            onPlayableUrl(itemView, url)
        }
    }

    /**
     * Called by the lifecycle observer on ON_PAUSE. The YouTube player is paused only once it has
     * become ready.
     */
    internal fun pause() {
        ytPlayer?.pause()

        playerHelper.pause()
    }

    /**
     * Called on ON_RESUME. It restarts both players in the same order that play() uses.
     */
    internal fun resume() {
        ytPlayer?.play()

        playerHelper.play()
    }

    /**
     * Starts playback, then hands the URL and the current listener to ASPlayer's play property.
     */
    private fun onPlayableUrl(itemView: View, url: String) {
        playerHelper.play()
        playerHelper.play.invoke(url, playerEventListener)
    }

    private fun onYTPlayerError(
        itemView: View,
        youTubePlayer: YouTubePlayer,
        error: PlayerConstants.PlayerError
    ) {
        Visibility(false, itemView.findViewById<ProgressBar>(R.id.progressBar))
    }

    /**
     * Stores the player so that pause, resume, play and seekTo reach it, then cues the id at 0
     * seconds. Cueing leads to a VIDEO_CUED state, which onYTPlayerStateChange answers with
     * play(). It returns the result of showing the play/pause button.
     */
    private fun onYTPlayerReady(
        itemView: View,
        videoId: String,
        youTubePlayer: YouTubePlayer
    ): PlayerUiController? {
        Visibility(false, itemView.findViewById<ProgressBar>(R.id.progressBar))

        ytPlayer = youTubePlayer
        ytPlayer?.cueVideo(videoId, 0f)
        return itemView.findViewById<YouTubePlayerView>(R.id.ytPlayerView).playerUiController.showPlayPauseButton(
            true
        )
    }

    /**
     * Called by both players when a video ends. It seeks both to zero and plays again, so videos
     * loop.
     */
    private fun onVideoComplete() {
        seekTo(0)
        play()
    }

    /**
     * VIDEO_CUED starts playback, PLAYING hides the progress bar and BUFFERING shows it. Every
     * other state changes nothing.
     */
    private fun onYTPlayerStateChange(
        itemView: View,
        youTubePlayer: YouTubePlayer,
        state: PlayerConstants.PlayerState
    ) {
        itemView.findViewById<YouTubePlayerView>(R.id.ytPlayerView).playerUiController
        when (state) {
            PlayerConstants.PlayerState.VIDEO_CUED -> {
                play()
            }
            PlayerConstants.PlayerState.PLAYING -> {
                Visibility(false, itemView.findViewById<ProgressBar>(R.id.progressBar))
            }
            PlayerConstants.PlayerState.BUFFERING -> {
                Visibility(true, itemView.findViewById<ProgressBar>(R.id.progressBar))
            }
            else -> {
            }
        }

    }

    /**
     * On STATE_ENDED the video is looped first, and the state is still passed on.
     * onPlayerStateChange has no branch for it, so only ASPlayer's own hook runs.
     */
    inner class PlayerEventListener(val itemView: View) : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
              onVideoComplete()
            }
            onPlayerStateChange(itemView, playbackState)
        }

    }

    /**
     * ASPlayer's hook runs before the visibility changes. IDLE and READY hide the progress bar and
     * BUFFERING shows it. READY then plays or pauses both players according to isPlayWhenReady.
     */
    private fun onPlayerStateChange(itemView: View, playbackState: Int) {
        playerHelper.onPlayerStateChange()
        when (playbackState) {
            Player.STATE_IDLE -> {
                Visibility(false, itemView.findViewById<ProgressBar>(R.id.progressBar))
            }
            Player.STATE_BUFFERING -> {
                Visibility(true, itemView.findViewById<ProgressBar>(R.id.progressBar))
            }
            Player.STATE_READY -> {
                Visibility(false, itemView.findViewById<ProgressBar>(R.id.progressBar))
                if (playerHelper.isPlayWhenReady) {
                    play()
                } else {
                    pause()
                }
            }
        }
    }

    private fun play() {
        ytPlayer?.play()

        playerHelper.play()
    }

    /**
     * The guard makes the call from the first video bind a no-op, since no player exists yet.
     */
    private fun release() {
        if (::playerHelper.isInitialized) {
            playerHelper.releasePlayer()
            playerHelper.removeListener(playerEventListener)
        }
    }

    /**
     * Only logs the event. The player is not released here.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        dump("onViewRecycled")
    }

    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        return item is MediaCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_media, parent, false)
        return CardAdapterViewHolder(view)
    }


    /**
     * The holder is marked as not recyclable here and again inside bind.
     */
    override fun onBindViewHolder(
        item: MediaCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.setIsRecyclable(false)
        holder.bind(item)
    }
}
