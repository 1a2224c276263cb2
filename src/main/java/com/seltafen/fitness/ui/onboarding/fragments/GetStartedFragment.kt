/*
 * Runs the onboarding landing screen: it fills the start button, title, subtitle, logo, a
 * thumbnail image and an optional looping splash video from values read through viewModel, and
 * opens the login screen when the button is tapped. viewInitialization drives setup, and
 * setLandingPageInfo decides which views show. When a video URL exists, setUpVideo builds a player
 * and stores it in exoPlayer, which the lifecycle callbacks then play, pause and release. Each of
 * those calls must cope with exoPlayer still being null, because no player is built without a
 * video.
 */
package com.seltafen.fitness.ui.onboarding.fragments

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.view.fragment.AbstractGetStartedFragment
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.dump
import com.seltafen.fitness.support.utils.optimizedImageUrl
import com.seltafen.fitness.ui.onboarding.UserLoginActivity
import com.seltafen.fitness.ui.onboarding.WalkThroughActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.BaseMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSource
import kotlinx.coroutines.launch

class GetStartedFragment : AbstractGetStartedFragment() {

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        setLandingPageInfo()
        setClickListener()
    }

    private fun setClickListener() {
        // view!! throws if there is no view yet, so this must run only from view setup, as
        // viewInitialization does.
        view!!.findViewById<AppCompatButton>(R.id.btnGetStarted).setOnClickListener {
            launchUserLogin()
        }
    }

    private fun redirectToWalkThrough() {
        // launch is called on this fragment, so the fragment or its superclass must be a
        // CoroutineScope, and the intent is started inside that scope.
        launch {
            val intent = Intent(activity, WalkThroughActivity::class.java)
            // The incoming email_link_data extra is forwarded only when it contains
            // "set-password". Otherwise the activity's data URI string is forwarded instead, which
            // is null when the activity was not opened from a link.
            if (activity?.intent?.extras?.getString("email_link_data")
                    ?.contains("set-password") == true
            ) {
                intent.putExtra("email_link_data", activity?.intent?.extras?.getString("email_link_data"))
            } else {
                intent.putExtra("email_link_data", activity?.intent?.data?.toString())
            }
            startActivity(intent)
        }
    }

    private fun launchUserLogin() {
        // Uses the same forwarding rule as redirectToWalkThrough, but targets UserLoginActivity
        // and uses requireActivity, which throws if the fragment is detached.
        launch {
            val intent = Intent(requireActivity(), UserLoginActivity::class.java)
            if (activity?.intent?.extras?.getString("email_link_data")
                    ?.contains("set-password") == true
            ) {
                intent.putExtra("email_link_data", activity?.intent?.extras?.getString("email_link_data"))
            } else {
                intent.putExtra("email_link_data", activity?.intent?.data?.toString())
            }
            startActivity(intent)
        }
    }

    private fun setLandingPageInfo() {
        // A null or empty configured label falls back to the getStarted string resource.
        view!!.findViewById<AppCompatButton>(R.id.btnGetStarted).text =
            if (!viewModel.getGetStartedButton().isNullOrEmpty()) viewModel.getGetStartedButton() else resources.getString(
                com.seltafen.fitness.ui.R.string.getStarted
            )
        val thumbnailImage = viewModel.getThumbnail()
        val splashVideo = viewModel.getSplashVideo()

        // The tint shows when either the title or the subtitle has text.
        Visibility(
            viewModel.getTitle().isNotEmpty() || viewModel.getSubTitle().isNotEmpty(),
            requireView().findViewById(R.id.tint)
        )
        // The logo shows only when all four values are empty. For example, an empty title,
        // subtitle, thumbnail and video gives a logo and no tint.
        Visibility(
            viewModel.getTitle().isEmpty() && viewModel.getSubTitle().isEmpty() && thumbnailImage.isEmpty() && splashVideo.isEmpty(),
            requireView().findViewById(R.id.iv_logo)
        )
        // Title and subtitle text are replaced only when non-empty, so the layout's default text
        // stays otherwise.
        if (viewModel.getTitle().isNotEmpty()) {
            requireView().findViewById<AppCompatTextView>(R.id.tvTitle).text = viewModel.getTitle()
        }
        if (viewModel.getSubTitle().isNotEmpty()) {
            requireView().findViewById<AppCompatTextView>(R.id.tvSubTitle).text =
                viewModel.getSubTitle()
        }

        // iv_layer shows first and is hidden only after the thumbnail loads. If the load fails, it
        // stays visible.
        requireView().findViewById<AppCompatImageView>(R.id.iv_layer).visibility =
            View.VISIBLE
        // With no thumbnail, the tint is hidden even when a title exists, overriding the earlier
        // Visibility call.
        if (thumbnailImage.isNullOrEmpty()) {
            requireView().findViewById<AppCompatImageView>(R.id.splash_bg).visibility =
                View.GONE
            requireView().findViewById<View>(R.id.tint).visibility = View.GONE
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.splash_bg).visibility =
                View.VISIBLE

            Glide.with(this)
                .load(optimizedImageUrl(thumbnailImage))
                .centerCrop()
                .addListener(object : RequestListener<Drawable> {
                    override fun onResourceReady(
                        resource: Drawable,
                        model: Any,
                        target: Target<Drawable>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        view!!.findViewById<AppCompatImageView>(R.id.iv_layer).visibility =
                            View.GONE
                        // Returning false lets Glide still place the drawable into splash_bg.
                        return false
                    }

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }
                })
                .into(requireView().findViewById<AppCompatImageView>(R.id.splash_bg))
        }
        // The player view stays hidden until playback reaches STATE_READY, so nothing is shown
        // while the video buffers.
        Visibility(false, requireView().findViewById(R.id.splashVideoPlayer))
        // isBlank skips the video for a whitespace-only URL as well as an empty one.
        if (!splashVideo.isBlank()) {
            requireView().findViewById<AppCompatTextView>(R.id.tvTitle).apply {
                val constraintLayoutParams = this.layoutParams as ConstraintLayout.LayoutParams
                // A bias of 1.0 pushes the title to the end of its vertical constraints while the
                // video plays.
                constraintLayoutParams.verticalBias = 1.0f
                this.layoutParams = constraintLayoutParams
            }
            setUpVideo(splashVideo)
        }
    }

    /**
     * lazy delays requireContext until the first video is set up, when the fragment is attached.
     */
    private val mediaDataSourceFactory: DefaultDataSource.Factory by lazy {
        DefaultDataSource.Factory(requireContext())
    }

    private fun setUpVideo(url: String) {
        // Any earlier player is released before a new one replaces it.
        exoPlayer?.release()
        val renderer = DefaultRenderersFactory(requireContext())
        val player = ExoPlayer.Builder(requireActivity(), renderer).build()
        requireView().findViewById<PlayerView>(R.id.splashVideoPlayer).player = player
        player.playWhenReady = true
        // The check reads only the URI path, so a query is ignored. For example,
        // "/v/master.m3u8?t=1" uses HLS, while "/v/clip.mp4" uses progressive playback.
        val mediaSource: BaseMediaSource = if (Uri.parse(url).path?.endsWith("m3u8") == true) {
            HlsMediaSource.Factory(mediaDataSourceFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse(url)))
        } else {
            ProgressiveMediaSource.Factory(mediaDataSourceFactory)
                .createMediaSource(MediaItem.fromUri(Uri.parse(url)))
        }

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(@Player.State playbackState: Int) {
                super.onPlaybackStateChanged(playbackState)
                dump("splashVideo onPlaybackStateChanged $playbackState")
                when (playbackState) {
                    Player.STATE_IDLE -> {}
                    Player.STATE_BUFFERING -> {}
                    Player.STATE_ENDED -> {
                        // Loop the splash video
                        seekTo(0)
                        play()
                    }
                    Player.STATE_READY -> {
                        view?.let { Visibility(true, it.findViewById(R.id.splashVideoPlayer)) }
                    }
                }
            }
        })

        player.setMediaSource(mediaSource)
        player.prepare()
        // exoPlayer is assigned only after prepare, so play and pause act on a fully built player.
        exoPlayer = player
    }

    var exoPlayer:ExoPlayer ?= null

    override fun onResume() {
        super.onResume()
        // This has no effect when no video was set up.
        play()
    }

    override fun onPause() {
        super.onPause()
        pause()
    }

    private fun seekTo(positionSec:Long) {
        // Converts seconds to the player's milliseconds, so 5 becomes 5000.
        exoPlayer?.seekTo(positionSec*1000)
    }

    private fun play() {
        exoPlayer?.play()
    }

    private fun pause() {
        exoPlayer?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the player's resources. exoPlayer keeps its reference afterward.
        exoPlayer?.let {
            it.release()
        }
    }

    companion object {
        /**
         * Returns a fresh fragment with no arguments.
         */
        fun getInstance(): GetStartedFragment {
            return GetStartedFragment()
        }
    }

    /**
     * Supplies the layout resource that the superclass uses for this screen.
     */
    override fun getLayoutRes(): Int {
        return R.layout.fragment_get_started
    }
}
