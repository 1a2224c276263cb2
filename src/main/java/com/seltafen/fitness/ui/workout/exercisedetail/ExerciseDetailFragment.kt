/*
 * Shows one exercise's details (title, description, muscle, body part and equipment lines, and an
 * instruction list) together with its media. Depending on the content type, the media is a Glide
 * image or GIF, an ExoPlayer video through ASPlayer, or a YouTube embed. The view model loads the
 * exercise by the reference in the arguments, and the result goes to updateData, which picks the
 * media path. Video URLs pass through setUpVideo and resolveUrl (Vimeo config lookup, YouTube id
 * parsing) to onPlayableUrl. isPaused is the shared play state: taps, lifecycle callbacks and the
 * fullscreen result set it, then playerState pushes it to whichever player exists and playbackUI
 * updates the play button. ExoPlayer events also feed analytics for startup time, rebuffer ratio
 * and failures.
 */
package com.seltafen.fitness.ui.workout.exercisedetail

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.seltafen.fitness.R
import com.seltafen.fitness.base.BaseFitbudFragment
import com.seltafen.fitness.modules.workout.cell.exerciseDetail.ExerciseDetailData
import com.seltafen.fitness.modules.workout.viewmodel.ExerciseDetailViewModel
import com.seltafen.fitness.support.extension.getColorFromRes
import com.seltafen.fitness.support.extension.showShortToast
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.chat.VideoPlayerActivity
import com.seltafen.fitness.ui.enums.MediaEnums
import com.seltafen.fitness.ui.helper.ASPlayer
import com.seltafen.fitness.ui.workout.ASYoutubePlayerListener
import com.seltafen.fitness.ui.workout.exercisedetail.adapter.ExerciseInstructionAdapter
import com.seltafen.repository.data.vimeo.VimeoConfig
import com.seltafen.repository.util.AnalyticsUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerError
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants.PlayerState
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import java.io.File
import kotlin.math.max
import kotlinx.android.synthetic.main.fragment_exercise_details.*
import org.koin.androidx.viewmodel.ext.android.viewModel

class ExerciseDetailFragment : BaseFitbudFragment<ExerciseDetailViewModel>() {

    override val viewModel: ExerciseDetailViewModel by viewModel()
    private lateinit var rvAdapter: ExerciseInstructionAdapter

    /**
     * False while media is shown and true when the exercise has no content URL; statusBarColor
     * reads it to pick white or black.
     */
    private var isThemeLight = false

    private var ytPlayer: YouTubePlayer? = null
    private var playerHelper: ASPlayer? = null
    /**
     * True means playback should be stopped; the value only reaches the players when playerState
     * runs.
     */
    private var isPaused = true

    private var playbackPosition: Long = 0
    /**
     * Set only in onPlayableUrl, so it stays empty for YouTube and images; fullscreen and the
     * analytics calls use that emptiness to tell the paths apart.
     */
    private var url: String = ""

    private var markVideoComplete = false
    /**
     * Set by resolveUrl for YouTube links and used as the fullscreen fallback when url is empty.
     */
    private var youtubeVideoId: String? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_exercise_details
    }

    /**
     * Argument keys; newInstance writes them and viewInitialization and defaultPlay read them
     * back.
     */
    val exerciseRefPath = "exerciseRefPath"
    val keyDefaultPlay = "keyDefaultPath"

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)

        // The reference argument must be present, as newInstance sets it; the loaded result
        // arrives through exerciseLiveData below.
        viewModel.getExerciseDetails(requireArguments().getString(exerciseRefPath)!!)
        viewModel.exerciseLiveData.observe(viewLifecycleOwner) {
            when (it) {
                is DataState.Success -> {
                    updateData(it.data)
                }
                is DataState.Failure -> {
                    context?.let { ctx -> ctx.showShortToast(it.errorMessage) }
                }
                else -> {}
            }
        }
        instructionRecyclerview.isNestedScrollingEnabled = false
        exitButton.setOnClickListener {
            // Inside the sheet fragment, closing dismisses the whole sheet; anywhere else it
            // behaves like back.
            if (parentFragment != null && parentFragment is ExerciseDetailSheetFragment) {
                (parentFragment as ExerciseDetailSheetFragment).dismiss()
            } else {
                activity?.onBackPressed()
            }
        }
        // In default-play mode none of these tap controls are attached, so the user cannot pause,
        // open fullscreen or reset orientation from this screen.
        if (!defaultPlay()) {
            // Tapping play clears isPaused, applies it to the active player and hides the play
            // button again.
            playPause.setOnClickListener {
                isPaused = false
                playerState()
                playbackUI()
            }

            // Taps on the media only pause, and only while a player exists and is playing;
            // resuming always goes through playPause.
            mediaContainer.setOnClickListener {
                if ((playerHelper != null || ytPlayer != null) && !isPaused) {
                    isPaused = true
                    playerState()
                    playbackUI()
                }
            }


            ytMockView.setOnClickListener {
                if ((playerHelper != null || ytPlayer != null) && !isPaused) {
                    isPaused = true
                    playerState()
                    playbackUI()
                }
            }

            // The direct url is preferred over the YouTube id, and with neither nothing opens. The
            // position is in milliseconds from the ExoPlayer helper (0 for YouTube). The result
            // comes back to onActivityResult under the same request code.
            btnFullscreen.setOnClickListener {
                val i = Intent(activity, VideoPlayerActivity::class.java)
                if (url.isNotEmpty()) {
                    i.putExtra("video_url", url)
                } else if (youtubeVideoId != null && youtubeVideoId!!.isNotEmpty()) {
                    i.putExtra("key_youtube_video_id", youtubeVideoId)
                } else {
                    return@setOnClickListener
                }
                i.putExtra("key_default_play", !isPaused)
                i.putExtra("key_loop_playback", true)
                i.putExtra("key_playback_position", getCurrentPlaybackPosition())
                i.putExtra("key_force_mute", viewModel.isAudioDisabled())
                i.putExtra("key_force_square", viewModel.isVideoSquare())
                startActivityForResult(i, 0xDEAD)
            }
            ivClose.setOnClickListener {
                // Closing forces portrait orientation, which is also the only orientation where
                // onPlaybackStarted offers the fullscreen button.
                requireActivity().requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }

    fun defaultPlay(): Boolean {
        // Returns false when the fragment has no arguments.
        return arguments != null && arguments!!.getBoolean(keyDefaultPlay)
    }

    override fun statusBarColor(): Int {
        return if (isThemeLight) R.color.white else R.color.black
    }

    override fun onResume() {
        super.onResume()
        initStatusAndNavigationBar()
    }

    override fun onPause() {
        super.onPause()
        // Marking the state paused before playerState stops the video on leaving. onResume does
        // not resume it, so the play button is what the user sees on return.
        isPaused = true
        playbackUI()
        playerState()
    }

    /**
     * Receives ExoPlayer events registered in onPlayableUrl; the analytics bookkeeping runs first,
     * then the UI reacts through onPlayerStateChange.
     */
    private inner class PlayerEventListener : Player.Listener {

        override fun onPlayerError(error: PlaybackException) {
            super.onPlayerError(error)
            analyticsPlayFail(error.message)
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> {
                    // bufferStartTime is above 0 only while a wait is being timed. The first wait
                    // is started in onPlayableUrl, and totalWaitTime == 0 marks it as the startup
                    // wait, logged once with replay=false. Seconds are truncated, so 2.9 s logs 2;
                    // the total is kept at least 1 once playback has started.
                    if (bufferStartTime > 0) {
                        val seconds = ((System.currentTimeMillis() - bufferStartTime) / 1000).toInt()
                        bufferStartTime = 0
                        if (totalWaitTime == 0) {
                            AnalyticsUtils.logEvent(
                                "play_start_time", hashMapOf(
                                    "seconds" to seconds.toString(),
                                    "url" to (Uri.parse(url)?.lastPathSegment ?: ""),
                                    "replay" to "false"
                                )
                            )
                        }
                        totalWaitTime = max(totalWaitTime + seconds, 1)
                    }
                }
                // Rebuffer timing starts only after the startup wait has been counted
                // (totalWaitTime > 0); the startup wait's start time is set in onPlayableUrl
                // instead.
                Player.STATE_BUFFERING -> if (totalWaitTime > 0) bufferStartTime =
                    System.currentTimeMillis()

                // At the end the rebuffer ratio is logged as a replay. The wait total is reset to
                // 1 so the restart's waits are counted afresh and its READY is not taken for a
                // startup wait. The clip then loops from 0.
                Player.STATE_ENDED -> {
                    analyticsRebufRatio(true)
                    totalWaitTime = 1
                    onVideoComplete()
                    AnalyticsUtils.logEvent(
                        "play_start_time", hashMapOf(
                            "seconds" to "0",
                            "url" to (Uri.parse(url)?.lastPathSegment ?: ""),
                            "replay" to "true"
                        )
                    )
                }
            }
            onPlayerStateChange(playbackState)
        }
    }

    private val playerEventListener = PlayerEventListener()

    /**
     * bufferStartTime is a millisecond timestamp, 0 when no wait is being timed; totalWaitTime
     * counts whole seconds of waiting and stays 0 until the first READY.
     */
    private var bufferStartTime: Long = 0
    private var totalWaitTime = 0


    /**
     * The ratio is waiting seconds divided by played plus waiting seconds, e.g. totalWaitTime 3 at
     * position 57 000 ms gives 57 s and 3 / (57 + 3) = 0.05. A zero position falls back to
     * playbackPosition. The event is logged only when url is set, and any exception from parsing
     * or logging is ignored.
     */
    private fun analyticsRebufRatio(replay: Boolean) {
        try {
            val playPosition = (playerHelper?.currentPosition ?: 0L) / 1000
            if (url.isNotEmpty()) AnalyticsUtils.logEvent(
                "play_rebuf_ratio", hashMapOf(
                    "ratio" to (totalWaitTime.toDouble() / ((if (playPosition == 0L) playbackPosition else playPosition) + totalWaitTime)).toString(),
                    "url" to (Uri.parse(url)?.lastPathSegment ?: ""),
                    "replay" to replay.toString()
                )
            )
        } catch (ex: Exception) {
        }
    }

    /**
     * Called for ExoPlayer errors and by the ten-second startup check; only the URL's last path
     * segment is sent, and a null message becomes an empty string.
     */
    private fun analyticsPlayFail(e: String?) {
        AnalyticsUtils.logEvent(
            "play_fail", hashMapOf(
                "error_msg" to (e ?: ""),
                "url" to (Uri.parse(url)?.lastPathSegment ?: "")
            )
        )
    }

    fun updateData(exerciseDetailData: ExerciseDetailData) {
        if (!exerciseDetailData.contentUrl.isNullOrEmpty()) {
            if (!exerciseDetailData.contentType.isNullOrEmpty()) {
                // A GIF image is animated through setUpGif with a black exit icon; any other image
                // goes to setUpImage as a static bitmap.
                if (exerciseDetailData.contentType == MediaEnums.IMAGE.value && exerciseDetailData.contentUrl?.endsWith(".gif") == true) {
                    exerciseDetailData.contentUrl?.let {
                        exitButton.setColorFilter(
                            requireContext().getColorFromRes(R.color.black)
                        )
                        setUpGif(it)
                    }
                } else if (exerciseDetailData.contentType == MediaEnums.IMAGE.value) {
                    exerciseDetailData.contentUrl?.let {
                        setUpImage(it)
                    }
                } else if (exerciseDetailData.contentType == MediaEnums.VIMEO.value
                    || exerciseDetailData.contentType == MediaEnums.YOUTUBE.value
                    || exerciseDetailData.contentType == MediaEnums.LINK.value
                    || exerciseDetailData.contentType == MediaEnums.VIDEO.value || exerciseDetailData.contentType == "image"
                ) {
                    // Within the video branch, image types are routed to setUpImage and everything
                    // else to setUpVideo; content types outside all these lists set up no media at
                    // all.
                    if (exerciseDetailData.contentType == MediaEnums.IMAGE.value && exerciseDetailData.contentType?.endsWith(".gif") == true) {
                        setUpVideo(exerciseDetailData.contentUrl)
                    } else if (exerciseDetailData.contentType == MediaEnums.IMAGE.value) {
                        exerciseDetailData.contentUrl?.let {
                            setUpImage(it)
                        }
                    } else {
                        setUpVideo(exerciseDetailData.contentUrl)
                    }
                }
            }
            // Any non-empty content URL keeps the dark theme, even when no media branch matched.
            isThemeLight = false
        } else {
            // With no media, the exit icon turns black and the title is pushed down. The margins
            // come from one dimension m as (m, 3m, m, 0), so m = 16 px gives left 16, top 48,
            // right 16, bottom 0. The grey background is hidden and the light theme chosen.
            exitButton.setColorFilter(
                requireContext().getColorFromRes(R.color.black)
            )
            val margin = (titleText.layoutParams as ViewGroup.MarginLayoutParams).run {
                this.apply {
                    val margin =
                        resources.getDimensionPixelOffset(R.dimen.exercise_detail_title_left_margin)
                    setMargins(
                        margin,
                        3 * margin,
                        margin,
                        0
                    )
                }
            }
            titleText.layoutParams = margin
            backgroundView.visibility = View.GONE
            isThemeLight = true
        }
        // statusBarColor reads isThemeLight, which both branches above set before the bars are
        // re-initialised here.
        initStatusAndNavigationBar()
        headerTitle.text = exerciseDetailData.name?.trim()?.toString()
        titleText.text = exerciseDetailData.name?.trim()?.toString()
        titleDescText.text = exerciseDetailData.description
        // Each label and value pair is shown only when its text is non-empty.
        Visibility(!exerciseDetailData.muscleGroup.isNullOrEmpty(), muscleTitleText, muscleDescText)
        Visibility(!exerciseDetailData.bodyParts.isNullOrEmpty(), bodyPartTitleText, bodyPartDescText)
        Visibility(!exerciseDetailData.equipments.isNullOrEmpty(), equipTitleText, equipDescText)
        muscleDescText.text = exerciseDetailData.muscleGroup
        equipDescText.text = exerciseDetailData.equipments
        bodyPartDescText.text = exerciseDetailData.bodyParts
        // An adapter is created only when instructions exist; otherwise the title is hidden and
        // the list keeps no adapter.
        if (exerciseDetailData.instructions.isNotEmpty()) {
            rvAdapter = ExerciseInstructionAdapter(exerciseDetailData.instructions)
            instructionRecyclerview.adapter = rvAdapter
        } else {
            instructionTitle.visibility = View.GONE
        }
    }

    private fun onPlaybackStarted() {
        val orientation = resources.configuration.orientation
        playbackUI()
        // The fullscreen button is offered only in portrait and outside default-play mode.
        Visibility(orientation == Configuration.ORIENTATION_PORTRAIT && !defaultPlay(), btnFullscreen)
    }

    private fun playbackUI() {
        // The play button is visible only while paused and not in default-play, and its icon is
        // reset to the play image whenever paused.
        Visibility(isPaused && !defaultPlay(), playPause)
        if (isPaused) playPause.setImageResource(R.drawable.ic_play_circular_black_white)
    }

    private fun setUpVideo(url: String?) {
        url?.let {
            Visibility(true, progressBar)
            // Set the pvVideoPlayer to auto scale if the video is square shaped
            if (viewModel.isVideoSquare()) pvVideoPlayer.resizeMode =
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            // Any earlier helper is released and unhooked before being replaced, so only one
            // helper and listener pair stays live. isPaused is cleared so the playerState call at
            // READY keeps the new video playing.
            playerHelper?.releasePlayer()
            playerHelper?.removeListener(playerEventListener)
            playerHelper = ASPlayer(pvVideoPlayer, false)
            isPaused = false
            // Paths to existing local files skip URL resolution and play directly.
            if (File(url).exists()) {
                onPlayableUrl(url)
            } else {
                resolveUrl(url)
            }
        }
    }

    private fun resolveUrl(url: String) {
        // For Vimeo the last path segment is taken as the id. The config lookup is asynchronous,
        // and only a successful result carrying a playable link starts playback.
        if (url.contains(MediaEnums.VIMEO.value)) {
            val vimeoId =
                Uri.parse(url)?.lastPathSegment ?: return // Url does not have the vimeo id
            viewModel.getVimeoConfig(vimeoId).observe(viewLifecycleOwner) {
                if (it.isSuccessful()) {
                    val playableLink = (it.data() as VimeoConfig?)?.playableLink ?: return@observe
                    onPlayableUrl(playableLink)
                }
            }
        } else if (url.contains(MediaEnums.YOUTUBE.value)) {
            // The YouTube id is the text after the first "v=" up to the next "&", so
            // "watch?v=abc123&t=30" gives "abc123"; a URL without "v=" returns here and no player
            // is set up.
            val videoId = url.split("v=").getOrNull(1)?.substringBefore("&") ?: return
            youtubeVideoId = videoId
            // The ExoPlayer view is swapped for the YouTube view, whose registration as a
            // lifecycle observer ties it to this fragment's view lifecycle.
            Visibility(false, pvVideoPlayer)
            Visibility(true, ytPlayerView)
            viewLifecycleOwner.lifecycle.addObserver(ytPlayerView)
            ytPlayerView.addYouTubePlayerListener(object : ASYoutubePlayerListener() {
                override fun onReady(youTubePlayer: YouTubePlayer) {
                    onYTPlayerReady(videoId, youTubePlayer)
                }

                override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerState) {
                    super.onStateChange(youTubePlayer, state)
                    // An ended video loops through onVideoComplete, the same restart the ExoPlayer
                    // path uses; every other state goes to onYTPlayerStateChange.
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
            })
        } else if (url.endsWith(".gif")) {
            setUpGif(url)
        } else {
            onPlayableUrl(url)
        }
    }

    private fun onPlayableUrl(url: String) {
        // Does nothing unless setUpVideo has created the helper. It starts timing the startup wait
        // and records url for analytics and fullscreen.
        playerHelper?.let {
            bufferStartTime = System.currentTimeMillis()
            this.url = url
            Looper.myLooper()?.let {
                // After ten seconds, if the fragment is still attached and visible and no READY
                // has arrived (totalWaitTime still 0), a failure with no message is logged. The
                // check is posted only when the calling thread has a Looper.
                Handler(it).postDelayed({
                    if (activity != null && !isDetached && isVisible && totalWaitTime == 0) {
                        analyticsPlayFail(null)
                    }
                }, 10000)
            }

            // Muting before play applies the audio setting from the first frame.
            mute(viewModel.isAudioDisabled())

            it.play(url, playerEventListener)
        }
    }

    private fun onYTPlayerReady(videoId: String, youTubePlayer: YouTubePlayer) {
        Visibility(false, progressBar)
        ytPlayer = youTubePlayer
        mute(viewModel.isAudioDisabled())
        // cueVideo loads the video without starting it; playback begins in the VIDEO_CUED handler
        // or through playPause.
        ytPlayer?.cueVideo(videoId, 0F)
        val yPlayUi = ytPlayerView.playerUiController
        // Hides YouTube's own play/pause button so control stays with playPause and the media
        // taps.
        yPlayUi.showPlayPauseButton(false)
    }

    private fun onVideoComplete() {
        // Shared by both players: rewinds to 0 seconds and plays again, which makes every video
        // loop.
        seekTo(0)
        play()
    }

    private fun onYTPlayerStateChange(youTubePlayer: YouTubePlayer, state: PlayerState) {
        val yPlayUI = ytPlayerView.playerUiController
        when (state) {
            PlayerState.VIDEO_CUED -> {
                // In default-play mode a cued video starts at once; otherwise only the play button
                // state is refreshed.
                if (defaultPlay()) {
                    play()
                } else {
                    playbackUI()
                }
            }
            PlayerState.BUFFERING -> Visibility(true, progressBar)
            PlayerState.PLAYING -> Visibility(false, progressBar)
            else -> {
            }
        }
    }

    private fun onYTPlayerError(youTubePlayer: YouTubePlayer, error: PlayerError) {
        Visibility(false, progressBar)
    }

    private fun onPlayerStateChange(playbackState: Int) {
        // The helper is notified before this fragment's own UI handling.
        playerHelper?.onPlayerStateChange()
        when (playbackState) {
            Player.STATE_READY -> {
                Visibility(false, progressBar)
                onPlaybackStarted()
                // Applying isPaused at READY means a pause requested while the video was loading
                // takes effect once it is ready.
                playerState()
            }
            Player.STATE_BUFFERING -> Visibility(true, progressBar)
            // Idle is treated as a failed load: the state is marked paused and the error text
            // shown.
            Player.STATE_IDLE -> {
                isPaused = true
                Visibility(false, progressBar)
                Visibility(true, tvVideoError)
            }
            else -> {
            }
        }
    }

    private fun playerState() {
        // The single place where isPaused is turned into player calls.
        if (isPaused) pause() else play()
    }

    private fun setUpImage(gifUrl: String) {
        // Shows a static bitmap cropped to fill the view, on a grey background while loading; a
        // failure shows the error text and turns the background black.
        Visibility(false, pvVideoPlayer, ytPlayerView)
        Visibility(true, mediaIv, progressBar)
        backgroundView.setBackgroundColor(resources.getColor(R.color.background_grey))
        Glide.with(this)
            .asBitmap()
            .load(gifUrl)
            .listener(object : RequestListener<Bitmap?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: com.bumptech.glide.request.target.Target<Bitmap?>?,
                    isFirstResource: Boolean
                ): Boolean {
                    Visibility(false, progressBar)
                    Visibility(true, tvVideoError)
                    backgroundView?.setBackgroundColor(Color.BLACK)
                    // Returning false lets Glide still hand the failure to mediaIv as usual.
                    return false
                }

                override fun onResourceReady(
                    resource: Bitmap?,
                    model: Any?,
                    target: com.bumptech.glide.request.target.Target<Bitmap?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    Visibility(false, progressBar)
                    // Returning false lets Glide still set the bitmap on mediaIv.
                    return false
                }

            })
            .centerCrop()
            .into(mediaIv)
    }

    private fun setUpGif(gifUrl: String) {
        // Same flow as setUpImage but decodes an animated GIF and fits it inside the view instead
        // of cropping.
        Visibility(false, pvVideoPlayer, ytPlayerView)
        Visibility(true, mediaIv, progressBar)
        backgroundView.setBackgroundColor(resources.getColor(R.color.background_grey))
        Glide.with(this)
            .asGif()
            .load(gifUrl)
            .listener(object : RequestListener<GifDrawable?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: com.bumptech.glide.request.target.Target<GifDrawable?>?,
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
                    target: com.bumptech.glide.request.target.Target<GifDrawable?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    Visibility(false, progressBar)
                    return false
                }

            })
            .fitCenter()
            .into(mediaIv)
    }

    private fun mute(b: Boolean?) {
        // A null flag counts as not muted; the setting goes to whichever players exist.
        if (b == true) ytPlayer?.mute() else ytPlayer?.unMute()
        playerHelper?.toggleAudio(b == true)
    }

    /**
     * Milliseconds from the ExoPlayer helper, or 0 when only YouTube is playing.
     */
    private fun getCurrentPlaybackPosition() = playerHelper?.currentPosition ?: 0L

    /**
     * Takes seconds. The helper gets milliseconds (12 becomes 12 000), and YouTube gets seconds
     * clamped to at least 0.
     */
    fun seekTo(position: Long) {
        playerHelper?.seekTo(1000 * position)
        ytPlayer?.seekTo(max(0L, position).toFloat())
    }

    private fun play() {
        // Each call goes only to the players that currently exist.
        ytPlayer?.play()
        playerHelper?.play()
    }

    private fun pause() {
        ytPlayer?.pause()
        playerHelper?.pause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The fullscreen activity returns its position in milliseconds and whether it was playing.
        // The position is divided down to whole seconds for seekTo, so 12 345 ms resumes at 12 000
        // ms. A missing state flag means paused.
        if (resultCode == Activity.RESULT_OK && requestCode == 0xDEAD) {
            data?.run {
                if (this.hasExtra("key_playback_position")) {
                    val playbackPosition = this.getLongExtra("key_playback_position", 0)
                    isPaused = !this.getBooleanExtra("key_playback_state", false)
                    seekTo(playbackPosition / 1000)
                    playerState()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the helper and detaches the shared listener when the fragment goes away.
        playerHelper?.releasePlayer()
        playerHelper?.removeListener(playerEventListener)
    }

    companion object {
        /**
         * The key names are read from the new instance inside apply; defaultPlay is false unless
         * given.
         */
        fun newInstance(
            exerciseRef: String,
            defaultPlay: Boolean = false
        ): ExerciseDetailFragment {
            return ExerciseDetailFragment().apply {
                arguments = Bundle().apply {
                    putString(exerciseRefPath, exerciseRef)
                    putBoolean(keyDefaultPlay, defaultPlay)
                }
            }
        }
    }

}
