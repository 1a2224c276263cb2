/*
 * Plays one workout video full screen on one of three outputs: a local player helper from the base
 * class, an embedded YouTube player, or a cast receiver driven through RemoteMediaClient. It keeps
 * the workout view model in step with playback. viewInitialization reads the arguments from
 * newInstance, registers observers and calls liveViewModel.setUp; the view model then emits
 * streams that resolveSingleStream or resolveMultipleStream turn into a playable URL. Progress
 * from the local helper, the YouTube callbacks and the cast progress listener is funnelled into
 * onVideoProgress, which drives the time labels, slider, skip button and the completed count.
 * Pause and resume always go through the view model, whose pauseListener triggers updateState.
 * Cast session callbacks switch playerTarget between LOCAL and CHROMECAST, and seekTo, forward,
 * rewind and playerState each branch on that target.
 */
package com.seltafen.fitness.ui.workout

import android.app.Activity;
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProviders

import com.seltafen.fitness.R
import com.seltafen.fitness.chromecast.CastMediaDialogFactory
import com.seltafen.fitness.chromecast.CastMediaRouteButton
import com.seltafen.fitness.chromecast.ChromeCastUtils
import com.seltafen.fitness.chromecast.SimpleSessionManagerListener
import com.seltafen.fitness.chromecast.VideoPlayerTarget
import com.seltafen.fitness.modules.home.HomeDataUtils
import com.seltafen.fitness.modules.workout.utils.WorkoutUtils
import com.seltafen.fitness.support.common.BaseEventClass
import com.seltafen.fitness.support.common.CastEvent
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.dump
import com.seltafen.fitness.support.utils.dumpError
import com.seltafen.fitness.ui.helper.ChronometerHelper
import com.seltafen.fitness.ui.helper.PlaybackProgress
import com.seltafen.fitness.ui.workout.workoutprogress.WorkoutPausedFragment
import com.seltafen.fitness.ui.workout.workoutsummary.WorkoutSummaryFragment
import com.seltafen.repository.core.WorkoutDayWiseRepository
import com.seltafen.repository.data.MediaModel
import com.seltafen.repository.data.Workout
import com.seltafen.repository.hubspot.HubSpotManager
import com.seltafen.repository.util.AnalyticsUtils
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.material.slider.Slider
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

import java.io.File

import kotlin.math.max
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.Subscribe

class SingleVideoFragment : BaseASPlayerFragment() {
    /**
     * Segment lengths in seconds, copied from the workout on the first dayWise emission;
     * onVideoProgress compares elapsed seconds with them to choose the skip button.
     */
    private var introDuration: Int = 0
    private var outroDuration: Int = 0
    private var warmUpDuration: Int = 0
    /**
     * Seeded from the workout, then overwritten with the stream total on each onVideoProgress
     * call; updateSlider and the slider seek fall back to it when the player reports no duration.
     */
    private var totalDuration: Int = 0
    /**
     * Set on the first YouTube PLAYING state, so the saved resume position is applied only once;
     * it also allows onVideoProgress to report completed time.
     */
    var hasYtPlayerStarted = false

    internal var mSessionManager: SessionManager? = null
    private var mCastSession: CastSession? = null
    private var mCastContext: CastContext? = null
    /**
     * Set by toggleMusic and consumed by the next updateState, which swaps players and clears it.
     */
    private var shouldSwap: Boolean = false
    /**
     * True while the user drags the slider; the cast progress listener skips its updates during
     * this time.
     */
    private var mSeekActive: Boolean = false
    /**
     * Tracks whether the overlay controls are shown; onVideoProgress reveals the skip button only
     * when this is true, and the cast session callbacks reapply it after switching targets.
     */
    private var controllerEnabled: Boolean = false
    internal var mRemoteMediaClient: RemoteMediaClient? = null
    /**
     * Set by chromecastProgressRunner near the end of the cast stream, so onCastSessionEnding
     * treats the session end as video completion instead of handing playback back to the local
     * player.
     */
    private var mChromecastPlayCompleted: Boolean = false
    /**
     * Set on the first local STATE_READY; it gates the one-time seek to the saved position and the
     * reporting of completed time in onVideoProgress.
     */
    private var hasPlayerStarted: Boolean = false
    /**
     * Created lazily because it needs the fragment's view; any use outside the view's lifetime
     * fails in requireView.
     */
    private val chronometerHelper by lazy {
        ChronometerHelper(requireView().findViewById(R.id.chronometer))
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_single_video
    }

    /**
     * Lets the user rotate the screen while this fragment is attached; onDetach and
     * onWorkoutFinish return the activity to portrait.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    override fun onDetach() {
        super.onDetach()
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun statusBarColor(): Int {
        return R.color.black
    }

    override fun navigationBarColor(): Int {
        return R.color.black
    }

    /**
     * Posted 7000 ms after a tap to hide the controls. Every tap removes and reposts it, so the
     * countdown restarts, and onDestroyView removes it.
     */
    private val controllerRunnable = ControllerRunnable()

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The view model is scoped to this fragment, with the application and app preferences passed
     * through its factory.
     */
    override fun getLiveWorkoutViewModel(): LiveWorkoutViewModel {
        return ViewModelProviders.of(
            this,
            LiveWorkoutViewModel.PrefViewModelFactory(requireActivity().application, appPreference)
        )[LiveWorkoutViewModel::class.java]
    }
    /**
     * Wires all observers and listeners before calling setUp and showing the countdown overlay.
     * When arguments is null, only the cast-related view model observers and the event bus
     * subscription at the end are set up.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // On API 28 and above, keeps the window out of the display cutout area.
        if (VERSION.SDK_INT >= VERSION_CODES.P) {
            activity?.window?.attributes?.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }

        arguments?.let {
            val dayId = it.getString("dayId")
            val workout = it.getParcelable<Workout>("workoutData")
            requireView().findViewById<AppCompatImageView>(R.id.musicToggle)
                .setImageResource(if (liveViewModel.isBGMusicEnabled()) R.drawable.ic_music_on else R.drawable.ic_music_off)
            Visibility(
                altUrl.isNotEmpty() && !liveViewModel.shouldMute(),
                requireView().findViewById<AppCompatImageView>(R.id.musicToggle)
            )
            // Controls start hidden. setControlUI later installs the tap listeners that reveal
            // them.
            controllerEnabled = false
            Visibility(
                false,
                requireView().findViewById<View>(R.id.shadow),
                requireView().findViewById<AppCompatTextView>(R.id.playbackElapsedTime),
                requireView().findViewById<AppCompatTextView>(R.id.playbackRemainingTime),
                requireView().findViewById<Slider>(R.id.videoSlider),
                requireView().findViewById<AppCompatImageView>(R.id.skipBack),
                requireView().findViewById<AppCompatTextView>(R.id.skipBackSec),
                requireView().findViewById<AppCompatImageView>(R.id.skipFront),
                requireView().findViewById<AppCompatTextView>(R.id.skipFrontSec),
                requireView().findViewById<AppCompatImageView>(R.id.playPause),
                requireView().findViewById<AppCompatTextView>(R.id.tvSkip)
            )
            liveViewModel.pauseListener.observe(viewLifecycleOwner) {
                updateState()
            }

            // Only the first dayWise emission reads the durations and calls initStreams, so later
            // emissions never restart stream resolution.
            var firstCall = true
            // Observed with an empty body only to keep this LiveData active while the view exists.
            liveViewModel.dayMediatorLiveData.observe(viewLifecycleOwner) {}
            liveViewModel.dayWiseLiveData.observe(viewLifecycleOwner) {
                if (firstCall) {
                    firstCall = false
                    liveViewModel.workout?.let {
                        introDuration = it.introDuration ?: 0
                        outroDuration = it.outroDuration ?: 0
                        warmUpDuration = it.warmupDuration ?: 0
                        // A totalDuration of 0 falls back to duration. For example, 0 and 1800
                        // gives 1800. A null totalDuration does not equal 0, so it takes the else
                        // branch and becomes 0 through the elvis.
                        totalDuration = if (it.totalDuration == 0) {
                            it.duration ?: 0
                        } else {
                            it.totalDuration ?: 0
                        }
                        liveViewModel.initStreams(it)
                    }
                }
            }
            // Null single-stream values are ignored.
            liveViewModel.singleStreamLiveData.observe(viewLifecycleOwner) {
                it?.let {
                    resolveSingleStream(it)
                }
            }
            liveViewModel.multipleStreamLiveData.observe(viewLifecycleOwner) {
                resolveMultipleStream(it.first, it.second)
            }
            // The chronometer starts only when the view model signals true; false or null does
            // nothing.
            liveViewModel.startWorkoutLiveData.observe(viewLifecycleOwner) {
                if (it == true) {
                    initChronometer()
                }
            }
            liveViewModel.workoutFinishLiveData.observe(viewLifecycleOwner) {
                onWorkoutFinish()
            }
            // Flips the video mute and reapplies it through updateState. The music toggle then
            // stays visible only if the workout has a background-off media URL and audio is not
            // muted.
            requireView().findViewById<AppCompatImageView>(R.id.muteUnmute)
                .setOnClickListener {
                    liveViewModel.videoMute = !liveViewModel.videoMute
                    updateState()
                    Visibility(
                        liveViewModel.workout?.mediaBGOff?.url != null && !liveViewModel.shouldMute(),
                        requireView().findViewById<AppCompatImageView>(R.id.musicToggle)
                    )
                }
            // Closing pauses the workout and shows the paused overlay rather than leaving the
            // screen.
            requireView().findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
                liveViewModel.requestPause()
                startPausedFragment()
            }
            requireView().findViewById<AppCompatImageView>(R.id.skipBack)
                .setOnClickListener {
                    rewind()
                }
            requireView().findViewById<AppCompatImageView>(R.id.skipFront)
                .setOnClickListener { forward() }
            // Resuming hides the controls first; pausing leaves them on screen. In both cases the
            // icon changes later, in updateState.
            requireView().findViewById<AppCompatImageView>(R.id.playPause)
                .setOnClickListener {
                    if (liveViewModel.pauseListener.value == true) {
                        enableControllers(false)
                        liveViewModel.requestResume()
                    } else {
                        liveViewModel.requestPause()
                    }
                }
            // A tap on the shadow hides the controls only while playing; while paused they stay
            // up.
            requireView().findViewById<View>(R.id.shadow).setOnClickListener {
                if (liveViewModel.pauseListener.value == false) {
                    enableControllers(false)
                }
            }
            requireView().findViewById<Slider>(R.id.videoSlider)
                .addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                    override fun onStartTrackingTouch(slider: Slider) {
                        mSeekActive = true
                    }

                    // Slider values are percentages from 0 to 100. For example, totalDuration 1200
                    // s and a value of 25 gives round(1200 × 0.25) = 300, so the seek goes to 300
                    // s. ytPlaybackProgress is updated as well so updateSlider reads the new
                    // position before the YouTube player reports it.
                    override fun onStopTrackingTouch(slider: Slider) {
                        val completed = (totalDuration * (slider.value / 100)).roundToInt()
                        seekTo(completed.toLong())
                        ytPlaybackProgress.completed = completed.toLong()
                        updateSlider()
                        mSeekActive = false
                    }
                })
            // Flips the music preference and defers the player swap through toggleMusic. The icon
            // is set from whether the alternate player is playing at this moment. Cast support is
            // then rechecked for the second stream when music is off, and for the first stream
            // when it is on.
            requireView().findViewById<AppCompatImageView>(R.id.musicToggle)
                .setOnClickListener {
                    liveViewModel.bgMusic = !liveViewModel.bgMusic
                    toggleMusic()
                    requireView().findViewById<AppCompatImageView>(R.id.musicToggle)
                        .setImageResource(if (playerHelper.isAltPlaying) R.drawable.ic_music_on else R.drawable.ic_music_off)
                    verifyStreamTypeForChromecast(!liveViewModel.isBGMusicEnabled())
                }
            // setUp runs after every observer above is registered, so they are in place when it
            // starts emitting.
            workout?.let {
                liveViewModel.setUp(it, dayId)
            }
            // Shows the countdown overlay on top of the video.
            startTimerDelayFragment()
        }
        setupViewModelObserver()
        FitnessEventBus.subscribe(this)
    }

    override fun onStop() {
        super.onStop()
    }

    private var primaryUrlLoaded = false
    /**
     * Marks the primary URL as loaded and forwards local progress to onVideoProgress only while
     * the target is not the cast receiver; in that case the cast progressListener feeds
     * onVideoProgress instead.
     */
    override fun onPlayableUrl(url: String) {
        super.onPlayableUrl(url)
        primaryUrlLoaded = true
        playerHelper.playbackProgressLiveData.observe(viewLifecycleOwner) {
            if (it != null && liveViewModel.playerTarget != VideoPlayerTarget.CHROMECAST)
                onVideoProgress(it)
        }
    }

    /**
     * For downloadable media types with a URL, a file already on disk is played directly;
     * otherwise the resolved remote URL goes through resolveUrl. A missing resolvedUrl becomes an
     * empty string.
     */
    private fun resolveSingleStream(resolvedPair: ResolvedMediaModel) {
        Visibility(true, requireView().findViewById<ProgressBar>(R.id.progressBar))
        if (WorkoutUtils.getDownloadableMediaEnum().contains(resolvedPair.media.type) && resolvedPair.media.url != null) {
            val media = resolvedPair.media
            val downloadedfileName =
                WorkoutUtils.getDownloadableFileName(MediaModel(media.type, media.url))
            if (File(downloadedfileName).exists()) {
                onPlayableUrl(downloadedfileName)
            } else {
                resolveUrl(resolvedPair.resolvedUrl ?: "")
            }
        } else {
            resolveUrl(resolvedPair.resolvedUrl ?: "")
        }
    }

    /**
     * The first stream goes straight to onPlayableUrl, as a local file or a resolved URL, without
     * the resolveUrl step used for single streams. The second stream becomes altUrl and is
     * prepared in parallel, so toggling music switches players instead of reloading. If background
     * music is disabled at start, a swap is queued right away.
     */
    private fun resolveMultipleStream(
        resolvedPairOne: ResolvedMediaModel,
        resolvedPairTwo: ResolvedMediaModel
    ) {
        Visibility(true, requireView().findViewById<ProgressBar>(R.id.progressBar))
        if (WorkoutUtils.getDownloadableMediaEnum().contains(resolvedPairOne.media.type) && resolvedPairOne.media.url != null) {
            val downloadedfileName =
                WorkoutUtils.getDownloadableFileName(
                    MediaModel(resolvedPairOne.media.type ?: "", resolvedPairOne.media.url ?: "")
                )
            if (File(downloadedfileName).exists()) {
                onPlayableUrl(downloadedfileName)
            } else {
                onPlayableUrl(resolvedPairOne.resolvedUrl ?: "")
            }
        } else {
            onPlayableUrl(resolvedPairOne.resolvedUrl ?: "")
        }
        altUrl = resolvedPairTwo.resolvedUrl ?: ""

        Visibility(!liveViewModel.shouldMute(), requireView().findViewById<AppCompatImageView>(R.id.musicToggle))

        playerHelper.prepareParallelVideo(altUrl, altPlayerEventListener)
        if (!liveViewModel.isBGMusicEnabled()) {
            toggleMusic()
        }
        verifyStreamTypeForChromecast()
    }

    /**
     * Connection changes update the route button. A target change to cast pauses the local player;
     * any other target reapplies state. Both completion events end the cast session and clear the
     * repository's shared local copy.
     */
    private fun setupViewModelObserver() {
        liveViewModel.getMConnectionLive().observe(viewLifecycleOwner, EventObserver {
            requireView().findViewById<CastMediaRouteButton>(R.id.mediaRouteButton)
                ?.setInternetConnected(it)
        })
        liveViewModel.getMPlayerTargetLive().observe(viewLifecycleOwner) { playerTarget ->
            if (playerTarget == VideoPlayerTarget.CHROMECAST) {
                pause()
            } else {
                updateState()
            }
        }

        liveViewModel.onCompleteLaterLive.observe(viewLifecycleOwner, EventObserver {
            mSessionManager?.endCurrentSession(false)
            WorkoutDayWiseRepository.localCopy = null
        })

        liveViewModel.onQuiteCompleteLive.observe(viewLifecycleOwner, EventObserver {
            mSessionManager?.endCurrentSession(false)
            WorkoutDayWiseRepository.localCopy = null
        })
    }

    fun startWorkout() {
        liveViewModel.startWorkout()
    }

    /**
     * Resumes the clock from the day's saved duration in seconds, scaled by 1000 for the helper;
     * for example, 90 s saved starts it at 1:30. Each tick reports whole seconds since the
     * chronometer base, so 95,400 ms elapsed reports 95.
     */
    private fun initChronometer() {
        addLifecycleObservers(chronometerHelper)

        val duration = WorkoutDayWiseRepository.localCopy?.dayWise?.duration ?: 0
        chronometerHelper.setInitialOffset(duration * 1000)
        chronometerHelper.startChronometer()
        requireView().findViewById<Chronometer>(R.id.chronometer).setOnChronometerTickListener {
            val elapsedMillis: Long = SystemClock.elapsedRealtime() - it.base
            val elapsedSecond: Long = elapsedMillis / 1000
            liveViewModel.updateDuration(elapsedSecond.toInt())
        }
    }

    /**
     * Shows or hides all overlay controls together with the status bar. API 30 and above uses the
     * insets controller and decor fitting; older versions use the deprecated system UI flags.
     */
    private fun enableControllers(enable: Boolean) {
        controllerEnabled = enable
        if (VERSION.SDK_INT >= VERSION_CODES.R) {
            activity?.window?.setDecorFitsSystemWindows(enable)
            if (enable) {
                activity?.window?.insetsController?.show(WindowInsets.Type.statusBars())
            } else {
                activity?.window?.insetsController?.hide(WindowInsets.Type.statusBars())
            }
        } else {
            @Suppress("DEPRECATION")
            activity?.window?.decorView?.systemUiVisibility =
                if (!enable) {
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                } else {
                    View.SYSTEM_UI_FLAG_VISIBLE
                }
        }

        Visibility(enable, requireView().findViewById<AppCompatImageView>(R.id.ivClose))
        Visibility(enable, requireView().findViewById<Chronometer>(R.id.chronometer))
        Visibility(enable, requireView().findViewById<View>(R.id.shadow))
        Visibility(enable, requireView().findViewById<AppCompatTextView>(R.id.playbackElapsedTime))
        Visibility(enable, requireView().findViewById<Slider>(R.id.videoSlider))
        Visibility(enable, requireView().findViewById<AppCompatTextView>(R.id.playbackRemainingTime))
        Visibility(enable, requireView().findViewById<AppCompatImageView>(R.id.skipBack))
        Visibility(enable, requireView().findViewById<AppCompatTextView>(R.id.skipBackSec))
        Visibility(enable, requireView().findViewById<AppCompatImageView>(R.id.skipFront))
        Visibility(enable, requireView().findViewById<AppCompatTextView>(R.id.skipFrontSec))
        Visibility(enable, requireView().findViewById<AppCompatImageView>(R.id.playPause))
        Visibility(enable, requireView().findViewById<CastMediaRouteButton>(R.id.mediaRouteButton))
        // This call overrides the one just above it: the route button appears only when a cast
        // context exists.
        Visibility(
            mCastContext != null && enable,
            requireView().findViewById<CastMediaRouteButton>(R.id.mediaRouteButton)
        )
        // The skip button appears only when onVideoProgress has given it text.
        Visibility(
            !TextUtils.isEmpty(requireView().findViewById<AppCompatTextView>(R.id.tvSkip)?.text) && enable,
            requireView().findViewById<AppCompatTextView>(R.id.tvSkip)
        )
        // While casting, the mute and music toggles stay hidden whatever enable is.
        if (liveViewModel.playerTarget == VideoPlayerTarget.CHROMECAST) {
            Visibility(false, requireView().findViewById<AppCompatImageView>(R.id.muteUnmute))
            Visibility(false, requireView().findViewById<AppCompatImageView>(R.id.musicToggle))
        } else {
            Visibility(enable, requireView().findViewById<AppCompatImageView>(R.id.muteUnmute))
            Visibility(
                altUrl.isNotEmpty() && !liveViewModel.shouldMute() && enable,
                requireView().findViewById<AppCompatImageView>(R.id.musicToggle)
            )
        }
    }


    /**
     * Cancels a pending pause and reopens the paused overlay if the workout is paused. The session
     * listener is removed before it is added, so it is never registered twice, and the current
     * cast session is refreshed.
     */
    override fun onResume() {
        super.onResume()
        liveViewModel.cancelDelayedPause()
        if (liveViewModel.pauseListener.value == true) {
            startPausedFragment()
        }
        mSessionManager?.let {
            it.removeSessionManagerListener(mSessionManagerListener, CastSession::class.java)
            it.addSessionManagerListener(mSessionManagerListener, CastSession::class.java)
            mCastSession = it.currentCastSession
        }
    }

    /**
     * Local playback is paused when the fragment leaves the foreground, while cast playback
     * continues on the receiver. The session listener stays detached until onResume.
     */
    override fun onPause() {
        super.onPause()
        if (liveViewModel.getMPlayerTargetLive().value != VideoPlayerTarget.CHROMECAST) {
            liveViewModel.requestPause()
        }
        mSessionManager?.removeSessionManagerListener(
            mSessionManagerListener,
            CastSession::class.java
        )
        mCastSession = null
    }

    fun requestPause() {
        liveViewModel.requestPause()
    }

    fun requestResume() {
        liveViewModel.requestResume()
    }

    /**
     * Reapplies the view model's state in a fixed order: mute icon and mute, player play or pause,
     * play/pause icon and chronometer, and finally any pending music swap. Because of this order,
     * the swap happens after the player has been paused.
     */
    private fun updateState() {
        dump("updateState ")
        if (liveViewModel.shouldMute()) {
            requireView().findViewById<AppCompatImageView>(R.id.muteUnmute)
                ?.loadImage(R.drawable.ic_mute)
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.muteUnmute)
                ?.loadImage(R.drawable.ic_volume)
        }
        mute(liveViewModel.shouldMute())
        playerState()
        if (liveViewModel.pauseListener.value == true) {
            requireView().findViewById<AppCompatImageView>(R.id.playPause)
                ?.loadImage(R.drawable.play_large)
            chronometerHelper.pauseChronometer()
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.playPause)
                ?.loadImage(R.drawable.pause_large)
            chronometerHelper.startChronometer()
        }
        if (shouldSwap) {
            swapPlayers()
        }
    }

    /**
     * On cast, the receiver pauses while the workout is paused or the view model is uttering, and
     * plays otherwise; local playback is left to the base class.
     */
    override fun playerState() {
        if (liveViewModel.playerTarget == VideoPlayerTarget.CHROMECAST) {
            if (liveViewModel.pauseListener.value == true || liveViewModel.isUttering()) {
                mRemoteMediaClient?.pause()
            } else {
                mRemoteMediaClient?.play()
            }
        } else {
            super.playerState()
        }
    }

    /**
     * Cast positions are in milliseconds. With no media status, the target is the skip length
     * measured from zero. A target past the end is clamped to one second before it; for example,
     * duration 600,000 and position 595,000 + 10,000 = 605,000 seeks to 599,000.
     */
    override fun forward(seconds: Long) {
        if (liveViewModel.playerTarget == VideoPlayerTarget.CHROMECAST) {
            mRemoteMediaClient?.let {
                val pos = it.mediaStatus?.streamPosition?.plus(seconds * 1000)
                val position = pos ?: (seconds * 1000)
                val duration = it.streamDuration
                if (position > duration) {
                    mRemoteMediaClient?.seek(
                        MediaSeekOptions.Builder().setPosition(duration - 1000).build()
                    );
                } else {
                    mRemoteMediaClient?.seek(MediaSeekOptions.Builder().setPosition(position).build())
                }
            }
        } else {
            super.forward(seconds)
        }
        updateSlider()
    }

    /**
     * The target is clamped at zero; for example, position 4,000 minus 10,000 gives -6,000, which
     * seeks to 0. A missing media status also seeks to 0.
     */
    override fun rewind(seconds: Long) {
        if (liveViewModel.playerTarget == VideoPlayerTarget.CHROMECAST) {
            mRemoteMediaClient?.let {
                val pos = it.mediaStatus?.streamPosition?.minus(seconds * 1000) ?: 0L
                val position = pos.takeIf { it > 0 } ?: 0L
                mRemoteMediaClient?.seek(MediaSeekOptions.Builder().setPosition(position).build())
            }
        } else {
            super.rewind(seconds)
        }
        updateSlider()
    }

    /**
     * The swap is deferred: the flag is set and a pause is requested, so updateState performs the
     * swap on the paused player.
     */
    private fun toggleMusic() {
        shouldSwap = true
        requestPause()
    }

    /**
     * The position is captured in milliseconds before the swap, so the new player resumes at the
     * same second; for example, 125,400 ms seeks to 125. On cast, the media is reloaded at the
     * receiver's approximate position instead. Playback is resumed at the end.
     */
    private fun swapPlayers() {
        dump("toggleMusic swappingPlayers")
        shouldSwap = false
        val position = playerHelper.currentPosition
        playerHelper.swapPlayer()

        if (liveViewModel.playerTarget == VideoPlayerTarget.CHROMECAST) {
            loadMediaForCast(mRemoteMediaClient?.approximateStreamPosition)
        } else {
            seekTo(position / 1000)
        }
        requestResume()
    }

    /**
     * READY hides the spinner, installs the tap-to-show listeners and reapplies state. On the
     * first READY only, it seeks to the saved completed seconds when they are above zero.
     */
    override fun onPlayerStateChange(playbackState: Int) {
        playerHelper.onPlayerStateChange()
        when (playbackState) {
            Player.STATE_READY -> {
                Visibility(false, requireView().findViewById<ProgressBar>(R.id.progressBar))
                setControlUI()
                updateState()
                val savedData = WorkoutDayWiseRepository.localCopy?.dayWise?.completed?.toLong() ?: 0L
                if (!hasPlayerStarted) {
                    if (savedData > 0) {
                        seekTo(savedData)
                        updateSlider()
                    }
                }
                hasPlayerStarted = true
            }
            Player.STATE_BUFFERING -> {
                Visibility(true, requireView().findViewById<ProgressBar>(R.id.progressBar))
            }
            Player.STATE_IDLE -> {
                Visibility(false, requireView().findViewById<ProgressBar>(R.id.progressBar))
            }
        }
    }

    /**
     * Taps on the video area or on the layer over the YouTube view both show the controls and
     * restart the 7000 ms auto-hide countdown.
     */
    private fun setControlUI() {
        val handler = mainHandler
        requireView().findViewById<ConstraintLayout>(R.id.videoPlaybackParent).setOnClickListener {
            enableControllers(true)
            handler.removeCallbacks(controllerRunnable)
            handler.postDelayed(controllerRunnable, 7000)
        }

        requireView().findViewById<View>(R.id.dummyYoutubeLayer).setOnClickListener {
            enableControllers(true)
            handler.removeCallbacks(controllerRunnable)
            handler.postDelayed(controllerRunnable, 7000)
        }
    }

    /**
     * The end of the video finishes the workout the same way the cooldown skip does.
     */
    override fun onVideoComplete() {
        forceStop()
    }

    /**
     * Logs the finish events and marks the day complete. It then stops observing local progress,
     * so no further updates arrive, locks portrait, and opens the summary with the chronometer's
     * elapsed seconds. Without a workout, no summary is shown.
     */
    private fun onWorkoutFinish() {
        HubSpotManager.logHubSpotEvent("client_logged_workout")
        AnalyticsUtils.logEvent(
            "screen_launched_wo_summary",
            hashMapOf(
                "workout_id" to AnalyticsUtils.workoutId,
                "plan_day" to AnalyticsUtils.planDayDiff.toString()
            )
        )
        viewModel.markComplete()
        playerHelper.playbackProgressLiveData.removeObservers(viewLifecycleOwner)
        liveViewModel.workout?.let {
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            val newFragment =
                WorkoutSummaryFragment.newInstance(
                    it,
                    chronometerHelper.getCompletedTimeInSec().toInt(),
                    HomeDataUtils.WorkoutTypes.WORKOUT.value
                )
            val manager = childFragmentManager
            manager.beginTransaction()
                .replace(R.id.overlayContainer, newFragment, newFragment.fragmentTag())
                .addToBackStack(null)
                .commit()
        }
    }

    override fun placeholderView(): AppCompatImageView {
        return requireView().findViewById(R.id.placeholderImageView)
    }

    override fun playerView(): PlayerView {
        return requireView().findViewById(R.id.playerView)
    }

    override fun ytPlayerView(): YouTubePlayerView = requireView().findViewById(R.id.ytPlayerView)

    /**
     * The video is cued rather than loaded, so it waits at 0 until played; the player's own
     * play/pause button is hidden in favour of this fragment's controls.
     */
    override fun onYTPlayerReady(videoId: String?, youTubePlayer: YouTubePlayer) {
        Visibility(false, requireView().findViewById<ProgressBar>(R.id.progressBar))
        ytPlayer = youTubePlayer
        videoId?.let { ytPlayer?.cueVideo(it, 0f) }
        ytPlayerView().playerUiController.showPlayPauseButton(false)
    }

    override fun onYTPlayerStateChange(
        youTubePlayer: YouTubePlayer,
        state: PlayerConstants.PlayerState
    ) {
        ytPlayerView().playerUiController
        when (state) {
            PlayerConstants.PlayerState.PLAYING -> {
                // On the first PLAYING state, seeks to the saved completed seconds and mirrors
                // them into ytPlaybackProgress, so the slider shows the resume point immediately.
                if (!hasYtPlayerStarted) {
                    val savedData = WorkoutDayWiseRepository.localCopy?.dayWise?.completed?.toLong() ?: 0L
                    savedData.takeIf { it > 0 }?.let {
                        seekTo(savedData)
                        ytPlaybackProgress.completed = savedData
                        updateSlider()
                    }
                    hasYtPlayerStarted = true
                }
                Visibility(false, requireView().findViewById<ProgressBar>(R.id.progressBar))
            }
            PlayerConstants.PlayerState.BUFFERING -> {
                Visibility(true, requireView().findViewById<ProgressBar>(R.id.progressBar))
            }
            // The control tap listeners and state are applied once the video is cued.
            PlayerConstants.PlayerState.VIDEO_CUED -> {
                setControlUI()
                updateState()
            }
            else -> {

            }
        }
    }


    /**
     * Jumps to the end of the intro, in seconds.
     */
    private val skipIntro: (View) -> Unit = {
        seekTo(introDuration.toLong())
    }

    /**
     * Jumps past intro and warm-up; for example, intro 30 and warm-up 300 seeks to 330 s.
     */
    private val skipWarmUp: (View) -> Unit = {
        seekTo(introDuration.toLong() + warmUpDuration)
    }

    /**
     * Skipping the cooldown ends the workout instead of seeking.
     */
    private val skipCooldown: (View) -> Unit = {
        forceStop()
    }

    override fun onYTPlaybackProgress(playbackProgress: PlaybackProgress) {
        super.onYTPlaybackProgress(playbackProgress)
        onVideoProgress(playbackProgress)
    }

    override fun onYTPlayerError(
        youTubePlayer: YouTubePlayer,
        error: PlayerConstants.PlayerError
    ) {
        onVideoNotFound()
    }

    /**
     * The slider percentage is computed from current over total. Local and YouTube values are in
     * seconds, and cast values in milliseconds, which leaves the ratio unchanged. A YouTube total
     * of 0, or a local duration under one second, falls back to the totalDuration field, which
     * this local variable shadows. For example, 450 of 1800 gives 25. A value above 100 finishes
     * the workout.
     */
    private fun updateSlider() {
        var currentDuration = 0L
        var totalDuration = 0L
        if (liveViewModel.playerTarget == VideoPlayerTarget.CHROMECAST) {
            mRemoteMediaClient.apply {
                if (this == null) return@apply
                totalDuration = this.streamDuration
                // Without a media status, current equals the stream duration, which gives exactly
                // 100 and so does not finish the workout.
                currentDuration = this.mediaStatus?.streamPosition ?: this.streamDuration
            }
        } else if (ytPlayer != null) {
            totalDuration =
                if (ytPlaybackProgress.total == 0L) this.totalDuration.toLong() else ytPlaybackProgress.total
            currentDuration = ytPlaybackProgress.completed
        } else {
            totalDuration =
                if (playerHelper.duration().toInt() / 1000 == 0) this.totalDuration.toLong()
                else playerHelper.duration() / 1000
            currentDuration = playerHelper.currentPosition / 1000
        }

        var percentage = (currentDuration.toFloat() / totalDuration) * 100.0f
        val remaining = (totalDuration - currentDuration).coerceAtLeast(0)
        if (percentage > 100.0f) {
            percentage = 100.0f
            forceStop()
        }
        requireView().findViewById<Slider>(R.id.videoSlider).value =
            percentage.coerceAtMost(100.0f).coerceAtLeast(0.0f)
    }

    /**
     * All values are in seconds. For example, completed 125 and total 1800 give "02:05", "-27:55"
     * and a slider value of about 6.94. Completed time reaches the view model only after a player
     * has started.
     */
    private fun onVideoProgress(playbackProgress: PlaybackProgress) {
        val halfOfTheVideo = (playbackProgress.completed.toDouble() / playbackProgress.total) * 100
        val elapsed = max(0L, playbackProgress.completed)
        val remaining = max(0L, playbackProgress.total - playbackProgress.completed)
        val elapsedStr =
            "${(elapsed / 60).toString().padStart(2, '0')}:${(elapsed % 60).toString()
                .padStart(2, '0')}"
        val remainingStr =
            "${(remaining / 60).toString().padStart(2, '0')}:${(remaining % 60).toString()
                .padStart(2, '0')}"

        requireView().findViewById<AppCompatTextView>(R.id.playbackElapsedTime)?.text = elapsedStr

        requireView().findViewById<AppCompatTextView>(R.id.playbackRemainingTime)?.text =
            "-$remainingStr"

        liveViewModel.updateExerciseCount(playbackProgress.total.toInt())
        totalDuration = playbackProgress.total.toInt()
        if (hasPlayerStarted || hasYtPlayerStarted) {
            liveViewModel.updateCompleted(playbackProgress.completed.toInt())
        }
        requireView().findViewById<Slider>(R.id.videoSlider)?.value =
            halfOfTheVideo.toFloat().coerceAtMost(100f).coerceAtLeast(0f)
        // Segments are checked in order: intro, then warm-up, then the last outroDuration seconds.
        // With intro 30, warm-up 300, total 1800 and outro 120: elapsed 10 offers skip intro, 200
        // offers skip warm-up, 1700 offers skip cooldown, and 1000 hides the button.
        if (elapsed < introDuration) {
            requireView().findViewById<AppCompatTextView>(R.id.tvSkip)?.text =
                getString(com.seltafen.fitness.ui.R.string.skipIntro)
            requireView().findViewById<AppCompatTextView>(R.id.tvSkip)?.setOnClickListener(skipIntro)
            if (controllerEnabled) {
                requireView().findViewById<AppCompatTextView>(R.id.tvSkip)?.visibility = View.VISIBLE
            }
        } else if (elapsed < introDuration + warmUpDuration) {
            requireView().findViewById<AppCompatTextView>(R.id.tvSkip)?.text =
                getString(com.seltafen.fitness.ui.R.string.skipWarmup)
            requireView().findViewById<AppCompatTextView>(R.id.tvSkip)?.setOnClickListener(skipWarmUp)
            if (controllerEnabled) {
                requireView().findViewById<AppCompatTextView>(R.id.tvSkip)?.visibility = View.VISIBLE
            }
        } else if (elapsed > totalDuration - outroDuration) {
            requireView().findViewById<AppCompatTextView>(R.id.tvSkip)?.text =
                getString(com.seltafen.fitness.ui.R.string.skipCooldown)
            requireView().findViewById<AppCompatTextView>(R.id.tvSkip)?.setOnClickListener(skipCooldown)
            if (controllerEnabled) {
                requireView().findViewById<AppCompatTextView>(R.id.tvSkip)?.visibility = View.VISIBLE
            }
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.tvSkip)?.text = ""
            requireView().findViewById<AppCompatTextView>(R.id.tvSkip)?.visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.tvSkip)?.setOnClickListener(null)
        }

    }

    /**
     * Pauses the player and the view model before showing the summary, so playback and the
     * chronometer stop first.
     */
    private fun forceStop() {
        pause()
        requestPause()
        onWorkoutFinish()
    }

    /**
     * Positions are in seconds. The cast path converts them to milliseconds and does nothing
     * without a client. The local path also records the position in ytPlaybackProgress, so
     * updateSlider, which runs in both cases, reads the new value.
     */
    override fun seekTo(secondPosition: Long) {
        if (liveViewModel.playerTarget == VideoPlayerTarget.CHROMECAST) {
            if (mRemoteMediaClient != null) {
                mRemoteMediaClient?.seek(
                    MediaSeekOptions.Builder().setPosition(secondPosition * 1000).build()
                );
            }
        } else {
            super.seekTo(secondPosition)
            ytPlaybackProgress.completed = secondPosition
        }
        updateSlider()
    }

    /**
     * Auto-hide applies only while playing; controls shown while paused stay up.
     */
    private inner class ControllerRunnable : Runnable {
        override fun run() {
            if (liveViewModel.pauseListener.value == false) {
                enableControllers(false)
            }
        }
    }

    /**
     * Does nothing if a paused or summary overlay found under its class name is visible, so
     * overlays are never stacked.
     */
    private fun startPausedFragment() {
        val pausedFragment = childFragmentManager.findFragmentByTag(WorkoutPausedFragment::class.java.name)
        val summaryFragment = childFragmentManager.findFragmentByTag(WorkoutSummaryFragment::class.java.name)
        if ((pausedFragment != null && pausedFragment.isVisible) || (summaryFragment != null && summaryFragment.isVisible)) {
            return
        }
        val newFragment = WorkoutPausedFragment.newInstance(HomeDataUtils.WorkoutTypes.WORKOUT.value)
        val manager = childFragmentManager
        manager.beginTransaction()
            .replace(R.id.overlayContainer, newFragment, newFragment.fragmentTag())
            .addToBackStack(null)
            .commit()
    }

    /**
     * Puts the countdown overlay into the overlay container and adds it to the back stack.
     */
    fun startTimerDelayFragment() {
        val newFragment = TimerOverlayFragment.instance()
        val manager = childFragmentManager
        manager.beginTransaction()
            .replace(R.id.overlayContainer, newFragment, newFragment.fragmentTag())
            .addToBackStack(null)
            .commit()
    }

    /**
     * Back while playing pauses and shows the overlay; while paused, nothing happens here.
     */
    fun onBackPressed() {
        if (liveViewModel.pauseListener.value != true) {
            requestPause()
            startPausedFragment()
        }
    }

    override fun onVimeoFailed() {
        super.onVimeoFailed()
        onVideoNotFound()
    }

    /**
     * Replaces the spinner with the error text; playback is not retried.
     */
    private fun onVideoNotFound() {
        Visibility(false, requireView().findViewById<ProgressBar>(R.id.progressBar))
        Visibility(true, requireView().findViewById<AppCompatTextView>(R.id.tvVideoError))
    }

    /**
     * Unsubscribes from the event bus and removes both handler callbacks, which would otherwise
     * touch the destroyed view. It also clears the shared local copy and restores the system bars.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        FitnessEventBus.unSubscribe(this)
        mainHandler.removeCallbacks(controllerRunnable)
        mainHandler.removeCallbacks(chromecastProgressRunner)
        WorkoutDayWiseRepository.localCopy = null
        if (VERSION.SDK_INT >= VERSION_CODES.R) {
            activity?.window?.setDecorFitsSystemWindows(true)
            activity?.window?.insetsController?.show(WindowInsets.Type.statusBars())
        } else {
            @Suppress("DEPRECATION")
            activity?.window?.decorView?.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    //Chromecast code below
    override fun verifyStreamTypeForChromecast(isAltVideo: Boolean) {
        // Checks the second stream when isAltVideo is true and the first otherwise. Supported
        // types show the route button and set up casting. Unsupported types hide it and clear
        // mCastContext, so enableControllers keeps it hidden. A null stream changes nothing.
        val streamMedia =
            if (isAltVideo) liveViewModel.secondStreamMedia else liveViewModel.firstStreamMedia
        streamMedia?.let {
            if (liveViewModel.castSupportedTypes.contains(streamMedia.type)) {
                Visibility(true, requireView().findViewById<CastMediaRouteButton>(R.id.mediaRouteButton))
                setupCastOptions()
            } else {
                Visibility(false, requireView().findViewById<CastMediaRouteButton>(R.id.mediaRouteButton))
                mCastContext = null
            }
        }
    }

    /**
     * Returns early without an activity, or when a cast context already exists, so the setup runs
     * once per context. It configures the route button and takes the session manager and current
     * session. It then attaches the session listener, which onResume and onPause later remove and
     * re-add.
     */
    private fun setupCastOptions() {
        val nullAbleActivity: Activity = (activity ?: return)

        if (mCastContext != null) return
        mCastContext = CastContext.getSharedInstance()
        val mediaRouteButton = requireView().findViewById<CastMediaRouteButton>(R.id.mediaRouteButton)
        ChromeCastUtils.setChromeCastButtonTint(mediaRouteButton, R.color.white)
        CastButtonFactory.setUpMediaRouteButton(
            nullAbleActivity.applicationContext,
            requireView().findViewById(R.id.mediaRouteButton)
        )

        requireView().findViewById<CastMediaRouteButton>(R.id.mediaRouteButton)
            .setDialogFactory(CastMediaDialogFactory())

        mSessionManager = mCastContext?.sessionManager
        mCastSession = mSessionManager?.currentCastSession
        requireView().findViewById<CastMediaRouteButton>(R.id.mediaRouteButton).setAlwaysVisible(true)
        mSessionManager?.addSessionManagerListener(
            mSessionManagerListener, CastSession::class.java
        )
        mCastContext?.addCastStateListener { statusCode ->
            dumpError("CAST -> addCastStateListener -> $statusCode")
        }
    }


    /**
     * Start failure or success restarts the chronometer. A starting session shows the spinner and
     * pauses the chronometer until the outcome arrives.
     */
    private inner class SessionManagerListenerImpl : SimpleSessionManagerListener() {
        /**
         * Guards onCastSessionEnding against being re-entered while a previous ending is still
         * being handled.
         */
        var endInProgress: Boolean = false
        override fun onCastSessionStartFailed(session: CastSession, id: String) {
            dumpError("CAST -> onCastSessionStartFailed -> ")
            Visibility(false, requireView().findViewById<ProgressBar>(R.id.progressBar))
            startTimerForChromecast()
        }

        override fun onCastSessionStarting(session: CastSession) {
            dumpError("CAST -> onCastSessionStarting -> ")
            Visibility(true, requireView().findViewById<ProgressBar>(R.id.progressBar))
            stopTimerForChromecast()
        }

        /**
         * Switches the target to cast before loading media, so playerState, seeks and the controls
         * all take their cast branches; the controls are then reapplied in their current
         * visibility.
         */
        override fun onCastSessionStarted(session: CastSession, sessionId: String) {
            dumpError("CAST -> onCastSessionStarted -> ")
            startTimerForChromecast()
            Visibility(false, requireView().findViewById<ProgressBar>(R.id.progressBar))
            liveViewModel.playerTarget = VideoPlayerTarget.CHROMECAST
            onChromeCastStarted()
            loadMediaForCast()
            enableControllers(controllerEnabled)
        }

        override fun onCastSessionEnding(session: CastSession) {
            if (endInProgress) return
            endInProgress = true
            dumpError("CAST -> onCastSessionEnding -> ")
            // The target is set to LOCAL before seeking, so seekTo reaches the local player.
            // Either the near-end flag finishes the workout, or local playback resumes at the
            // receiver's last position in seconds.
            liveViewModel.playerTarget = VideoPlayerTarget.LOCAL
            if (mChromecastPlayCompleted) {
                mChromecastPlayCompleted = false
                onVideoComplete()
            } else {
                onChromeCastEnded()
                mRemoteMediaClient?.approximateStreamPosition?.let {
                    seekTo(it / 1000)
                }
            }
            mRemoteMediaClient = null
            enableControllers(controllerEnabled)
            endInProgress = false
        }

        /**
         * A suspended session is ended outright rather than waiting to reconnect.
         */
        override fun onCastSessionSuspended(session: CastSession, id: String) {
            dumpError("CAST -> onCastSessionSuspended -> ")
            mSessionManager?.endCurrentSession(false)
        }
    }

    private val mSessionManagerListener: SessionManagerListener<CastSession> =
        SessionManagerListenerImpl()

    /**
     * Receiver progress is converted to seconds; for example, 65,000 of 1,800,000 ms becomes 65 of
     * 1800. Updates are skipped while the slider is dragged or while the duration is unknown. Each
     * update reposts chromecastProgressRunner 2000 ms later, so the runner fires only after
     * updates pause.
     */
    internal val progressListener: RemoteMediaClient.ProgressListener =
        RemoteMediaClient.ProgressListener { progressMs, durationMs ->
            dumpError("CAST -> progressListener $progressMs ->$durationMs")
            if (durationMs > 0 && !mSeekActive) {
                onVideoProgress(
                    PlaybackProgress(
                        durationMs / 1000,
                        progressMs / 1000,
                        0L
                    )
                )
                mainHandler.removeCallbacks(chromecastProgressRunner)
                mainHandler.postDelayed(chromecastProgressRunner, 2000)
            }
        }

    /**
     * Positions are in seconds. For example, 1798.5 of 1800 leaves 1.5, under 2, so the session
     * ends with the completion flag set.
     */
    private val chromecastProgressRunner = Runnable {
        val currentPosition = mRemoteMediaClient?.approximateStreamPosition?.div(1000.0)
        val totalDuration = mRemoteMediaClient?.streamDuration?.div(1000.0)
        // end the cast session once playback is within two seconds of the end
        if (currentPosition != null && totalDuration != null && totalDuration > 0 && totalDuration - currentPosition < 2) {
            mChromecastPlayCompleted = true
            mSessionManager?.endCurrentSession(false)
        }

        //code for synchronise chromecast play button
        if (lastMediaRunnerState == mRemoteMediaClient?.playerState) {
            if (mRemoteMediaClient?.playerState == 2 && liveViewModel.pauseListener.value == true) {
                requireView().findViewById<AppCompatImageView>(R.id.playPause).performClick()
            }
            if (mRemoteMediaClient?.playerState == 3 && liveViewModel.pauseListener.value != true) {
                requireView().findViewById<AppCompatImageView>(R.id.playPause).performClick()
            }
        }
        lastMediaRunnerState = mRemoteMediaClient?.playerState
    }
    /**
     * Receiver player state from the previous runner pass, compared in the check above.
     */
    private var lastMediaRunnerState: Int? = null

    /**
     * position is the receiver's approximate position in milliseconds when called from
     * swapPlayers; onCastSessionStarted passes none.
     */
    fun loadMediaForCast(position: Long? = null) {
        stopTimerForChromecast()
        // The cast media item is fetched on the IO dispatcher and loaded on the main thread. The
        // chronometer is paused until the media item is handed to the receiver, where
        // loadMediaForCast(item, position) starts it again.
        CoroutineScope(Dispatchers.IO).launch {
            val mediaItem = liveViewModel.getChromecastPlayableVideo()
            withContext(Dispatchers.Main) {
                loadCastMedia(mediaItem, position)
            }
        }
    }

    /**
     * Restarts the chronometer unless the paused or summary overlay is visible.
     */
    internal fun startTimerForChromecast() {
        val pausedFragment = childFragmentManager.findFragmentByTag(WorkoutPausedFragment::class.java.name)
        val summaryFragment = childFragmentManager.findFragmentByTag(WorkoutSummaryFragment::class.java.name)
        if ((pausedFragment != null && pausedFragment.isVisible) || (summaryFragment != null && summaryFragment.isVisible)) {
            return
        }
        chronometerHelper.startChronometer()
    }

    private fun stopTimerForChromecast() {
        chronometerHelper.pauseChronometer()
    }

    /**
     * Handles cast playback commands from the event bus. "playback" follows the same path as the
     * play/pause button, the other two use the default skip length, and other events are ignored.
     */
    @Subscribe
    fun onChromecastEvent(event: BaseEventClass) {
        if (event is CastEvent) {
            when (event.event) {
                "playback" -> {
                    if (liveViewModel.pauseListener.value == true) {
                        enableControllers(false)
                        liveViewModel.requestResume()
                    } else {
                        liveViewModel.requestPause()
                    }
                }
                "rewind_10" -> {
                    rewind()
                }
                "forward_10" -> {
                    forward()
                }
                else -> {}
            }
        }
    }

    companion object {
        /**
         * The keys match those read in viewInitialization; dayId may be null.
         */
        fun newInstance(workout: Workout, dayId: String?): SingleVideoFragment {
            val fragment = SingleVideoFragment()
            val bundle = Bundle()
            bundle.putParcelable("workoutData", workout)
            bundle.putString("dayId", dayId)
            fragment.arguments = bundle
            return fragment
        }
    }
}
