/*
 * Shows one exercise of a live workout: the exercise at the position stored in the fragment
 * arguments, inside a parent LiveWorkoutFragment whose view model it shares. viewInitialization
 * reads that cell, fills the texts through setUpView and picks the media through setUpMedia. It
 * then observes the view model's pause, active index, utterance, picker mode, reload and loading
 * LiveData. Most of these changes funnel into updateState, which pauses pages that are not active
 * and, for the active page, sets mute, play or pause, rebuilds the texts and calls disableVideo.
 * The noVideo field, written only by setUpMedia, decides with showVideo whether the texts sit over
 * the player or on the gradient background.
 */
package com.seltafen.fitness.ui.workout

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.seltafen.fitness.R
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.modules.workout.utils.ExerciseType
import com.seltafen.fitness.modules.workout.utils.WorkoutUtils
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.animateToHeight
import com.seltafen.fitness.support.utils.dump
import com.seltafen.fitness.support.utils.getMinuteSecond
import com.seltafen.fitness.ui.enums.MediaEnums
import com.seltafen.fitness.ui.workout.exercisedetail.ExerciseDetailSheetFragment
import com.seltafen.fitness.ui.workout.exercisedetail.SetDetailSheetFragment
import com.seltafen.fitness.ui.workout.workoutdetailhome.AlternateExercisePickerFragment
import com.seltafen.repository.data.ExerciseTypeWo
import com.seltafen.repository.data.MediaModel
import com.seltafen.repository.data.SegmentConfig
import com.seltafen.repository.data.WorkoutSetType
import com.seltafen.repository.util.ConfigUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import java.io.File
import java.util.Locale

/**
 * One page per exercise; the player callbacks overridden below re-enter updateState so that only
 * the page whose position equals the active index keeps playing.
 */
class ASExerciseFragment : BaseASPlayerFragment() {
    /**
     * True when the exercise has no usable media: the chosen media entry has no URL, or there is
     * no such entry and no thumbnail is shown. It starts false, is written only in setUpMedia, and
     * is read by setUpView (onMain), updateState and the picker-mode observer.
     */
    private var noVideo: Boolean = false

    /**
     * When the fragment has no arguments, only the "Invalid State" toast shows and none of the
     * texts, media, observers or click handlers below are set up.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        // Limits the video area's constrained height to the screen width, so on a 1080 px wide
        // screen it is at most 1080 px tall, a square.
        val layoutParams = requireView().findViewById<View>(R.id.videoView).layoutParams
        (layoutParams as ConstraintLayout.LayoutParams).matchConstraintMaxHeight = getScreenWidth()
        // Stores the first non-zero measured height on the parent, which the picker-mode animation
        // later restores. While the height is still 0 the listener stays for later layouts. It
        // sits on the video view, so it goes away with this page's view.
        requireView().findViewById<View>(R.id.videoView).addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int) {
                val parent = parentFragment as? LiveWorkoutFragment ?: return
                if (parent.defaultVideoViewHeight == 0) parent.defaultVideoViewHeight = v.height
                // This check follows the assignment, so the listener removes itself in the same
                // call that recorded a non-zero height.
                if (parent.defaultVideoViewHeight != 0) v.removeOnLayoutChangeListener(this)
            }
        })

        // Reads the theme attribute live_wo_text_color, falling back to white, and applies it to
        // the set counter, name and value texts.
        activity?.let {
            val ta = it.obtainStyledAttributes(intArrayOf(R.attr.live_wo_text_color))
            // getColor returns an ARGB int and toHexString turns it into hex, such as "ffffffff"
            // for opaque white, which parseColor reads back as #AARRGGBB.
            val color = Integer.toHexString(ta.getColor(0, ContextCompat.getColor(it, R.color.white)))
            requireView().findViewById<AppCompatTextView>(R.id.tvSetCountPrefix).setTextColor(Color.parseColor("#$color"))
            requireView().findViewById<AppCompatTextView>(R.id.tvSetCountSuffix).setTextColor(Color.parseColor("#$color"))
            requireView().findViewById<AppCompatTextView>(R.id.exerciseName).setTextColor(Color.parseColor("#$color"))
            requireView().findViewById<AppCompatTextView>(R.id.primaryText).setTextColor(Color.parseColor("#$color"))
            requireView().findViewById<AppCompatTextView>(R.id.primaryTextWt).setTextColor(Color.parseColor("#$color"))
            // Releases the TypedArray, so it has to come after the getColor read above.
            ta.recycle()
        }

        (arguments)?.let {
            // Index of this page among the view model's cells; Bundle.getInt returns 0 when the
            // key is absent.
            val pos = it.getInt(KEY_POSITION)

            // This cell stays the one used by the note, name and alternates handlers below, even
            // after a reload redraws the page from the active cell.
            val cell = liveViewModel.getExerciseCell(pos)
            setUpView(cell)
            setUpMedia(cell)

            // The YouTube listener is created and added only while the field is still null, so a
            // listener that is already set is not added a second time.
            if (youtubePlayerListener == null) {
                youtubePlayerListener = ASYoutubePlayerListenerImpl(null)
                ytPlayerView().addYouTubePlayerListener(youtubePlayerListener!!)
            }

            // When the page is built while picker mode is already on, the collapsed height is set
            // directly without animation. Without a LiveWorkoutFragment parent, the current height
            // is kept.
            if (liveViewModel.pickerMode.value == true) {
                requireView().findViewById<View>(R.id.videoView).layoutParams.height =
                    (parentFragment as? LiveWorkoutFragment)?.collapsedVideoViewHeight
                        ?: requireView().findViewById<View>(R.id.videoView).height
                requireView().findViewById<View>(R.id.videoView).requestLayout()

            }

            // A pause or resume of the workout re-runs updateState, so the player follows it.
            liveViewModel.pauseListener.observe(viewLifecycleOwner) {
                updateState()
            }

            // Gradient from the workout colors, running top-right to bottom-left; it is visible
            // only while disableVideo hides the video.
            loadImage(
                requireView().findViewById(R.id.exerciseBackground),
                ViewUtils.getGradientDrawable(ConfigUtils.getWorkoutColors(), GradientDrawable.Orientation.TR_BL)
            )

            // Speech for this cell is requested only when the active index becomes this page's
            // position; other pages and null values are ignored.
            liveViewModel.activeIndexLiveData.observe(viewLifecycleOwner) {
                if (it != null && (pos == it)) {
                    liveViewModel.requestSpeech(buildSpeech(cell, requireContext()))
                }
            }

            // utteranceLiveData is nullable, so without it nothing is observed; each utterance
            // update re-syncs mute and playback.
            liveViewModel.utteranceLiveData?.observe(viewLifecycleOwner) {
                updateState()
            }

            // Animates between the parent's collapsed and default heights. The animation is
            // skipped while the view still has height 0, before its first layout.
            liveViewModel.pickerMode.observe(viewLifecycleOwner) {
                if (it) {
                    if (requireView().findViewById<View>(R.id.videoView).height > 0) {
                        animateToHeight(
                            requireView().findViewById(R.id.videoView),
                            (parentFragment as? LiveWorkoutFragment)?.collapsedVideoViewHeight
                                ?: requireView().findViewById<View>(R.id.videoView).height,
                        )
                    }
                } else {
                    if (requireView().findViewById<View>(R.id.videoView).height > 0) {
                        animateToHeight(
                            requireView().findViewById(R.id.videoView),
                            (parentFragment as? LiveWorkoutFragment)?.defaultVideoViewHeight
                                ?: requireView().findViewById<View>(R.id.videoView).height,
                        )
                    }
                }

                // `or` evaluates both sides. Video is hidden when showVideo is off or the exercise
                // has no media: showVideo true with noVideo true still gives disable = true.
                disableVideo(!liveViewModel.showVideo or noVideo)
            }

            // Acts only on the active page: it stops playback, then rebuilds the texts and media
            // from the view model's current active cell.
            liveViewModel.exerciseReloadLiveData.observe(viewLifecycleOwner) {
                dump("exerciseReloadLiveData " + pos + " " + liveViewModel.activeIndex)
                if (pos != liveViewModel.activeIndex) return@observe

                val liveActiveCell = liveViewModel.getActiveCell()
                // Only exercise cells are redrawn; a null active cell or any other cell type
                // leaves the page as it is.
                if (liveActiveCell != null && liveActiveCell is ExerciseCell) {
                    stop()
                    setUpView(liveActiveCell)
                    setUpMedia(liveActiveCell)
                }
            }

            requireView().findViewById<AppCompatImageView>(R.id.ivNote).setOnClickListener {
                // The set type is passed to the sheet unless it is null or its lowercase form
                // equals WorkoutSetType.DEFAULT.value; in those cases an empty string is passed.
                val type = if (cell.group.type != null && cell.group.type?.lowercase(Locale.getDefault()) != WorkoutSetType.DEFAULT.value) cell.group.type else ""
                SetDetailSheetFragment.instance(
                    cell.group.notes,
                    cell.currentSet,
                    type
                ).show(parentFragmentManager, "javaClass")
            }

            // Tapping the name pauses the workout and opens the detail sheet for the exercise's
            // remote path. When there is no path, only the pause happens.
            requireView().findViewById<AppCompatTextView>(R.id.exerciseName).setOnClickListener {
                liveViewModel.requestPause(true)
                val remotePath = cell.exWrap()?.remotePath
                remotePath?.let { path ->
                    ExerciseDetailSheetFragment.instance(path)
                        .show(parentFragmentManager, "javaClass")
                }
            }

            // A null loading value is treated as false, which hides the indicator.
            liveViewModel.loadDataLD.observe(viewLifecycleOwner) {
                showLoading(it == true)
            }

            // In the callback, a non-empty list of alternates pauses the workout and opens the
            // picker with a copy of that list; an empty list only shows a toast.
            requireView().findViewById<AppCompatImageView>(R.id.ivAltExs).setOnClickListener {
                liveViewModel.getAlternateExercises(cell) { alters ->
                    if (alters.isNotEmpty()) {
                        liveViewModel.requestPause()
                        AlternateExercisePickerFragment.instance(ArrayList(alters)).show(
                            parentFragmentManager,
                            AlternateExercisePickerFragment::class.java.simpleName
                        )
                    } else {
                        showToast("No alternates found!")
                    }
                }
            }

            // The overlay button and the background button open the same sheet; disableVideo shows
            // at most one of them at a time.
            requireView().findViewById<AppCompatImageView>(R.id.logHistoryBtn).setOnClickListener {
                showLogHistory()
            }

            requireView().findViewById<AppCompatImageView>(R.id.logHistoryMainBtn).setOnClickListener {
                showLogHistory()
            }

        } ?: Toast.makeText(activity, "Invalid State", Toast.LENGTH_LONG).show()
    }

    /**
     * Enlarges the whole string 1.6 times, makes it bold and colors it white. The bold span is
     * inclusive at both ends, so text inserted at either edge would also be bold.
     */
    private fun spanLarge(s: String): SpannableString {
        val result = SpannableString(s)
        result.setSpan(RelativeSizeSpan(1.6f), 0, result.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        result.setSpan(StyleSpan(Typeface.BOLD), 0, result.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        result.setSpan(ForegroundColorSpan(requireContext().resources.getColor(R.color.white)), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return result
    }

    /**
     * Pauses the workout with the same argument as the name tap, then shows the history sheet.
     */
    private fun showLogHistory() {
        liveViewModel.requestPause(true)
        LogHistorySheetFragment.instance().show(parentFragmentManager, "javaClass")
    }

    /**
     * Only delegates to the base implementation.
     */
    override fun onPlayableUrl(url: String) {
        super.onPlayableUrl(url)
    }

    /**
     * Scoped to the parent fragment, so every exercise page under the same parent gets one shared
     * view model and the same LiveData. The factory receives the application and the preferences.
     */
    override fun getLiveWorkoutViewModel(): LiveWorkoutViewModel {
        return ViewModelProviders.of(
            requireParentFragment(),
            LiveWorkoutViewModel.PrefViewModelFactory(requireActivity().application, appPreference)
        ).get(LiveWorkoutViewModel::class.java)
    }


    /**
     * Only the ready state is handled: the spinner hides and updateState decides whether this page
     * plays or pauses.
     */
    override fun onPlayerStateChange(playbackState: Int) {
        if (playbackState == Player.STATE_READY) {
            Visibility(false, requireView().findViewById<ProgressBar>(R.id.progressBar))
            updateState()
        }
    }

    /**
     * After the video ends it is moved back to 0, and updateState then applies the current play or
     * pause decision from the start.
     */
    override fun onVideoComplete() {
        seekTo(0)
        updateState()
    }

    override fun playerView(): PlayerView {
        return requireView().findViewById(R.id.playerView)
    }

    override fun ytPlayerView(): YouTubePlayerView {
        return requireView().findViewById(R.id.ytPlayerView)
    }

    /**
     * cueVideo loads the video at 0 s without starting it; the VIDEO_CUED state that follows
     * triggers updateState, which decides about playback. The player's play/pause and YouTube
     * buttons are hidden.
     */
    override fun onYTPlayerReady(videoId: String?, youTubePlayer: YouTubePlayer) {
        Visibility(false, requireView().findViewById<ProgressBar>(R.id.progressBar))
        ytPlayer = youTubePlayer
        videoId?.let { ytPlayer?.cueVideo(it, 0f) }
        requireView().findViewById<YouTubePlayerView>(R.id.ytPlayerView)?.let {
            ytPlayerView().playerUiController.showPlayPauseButton(false)
            ytPlayerView().playerUiController.showYouTubeButton(false)
        }
    }

    /**
     * Only the cued state reacts; every other YouTube state is ignored here.
     */
    override fun onYTPlayerStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {
        when (state) {
            PlayerConstants.PlayerState.VIDEO_CUED -> {
                updateState()
            }
            else -> {}
        }
    }

    /**
     * On a YouTube error only the spinner is hidden; the player view keeps its visibility.
     */
    override fun onYTPlayerError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {
        Visibility(false, requireView().findViewById<ProgressBar>(R.id.progressBar))
    }


    /**
     * Shows the spinner, then sets the player shape. The square setting zooms the video into a 1:1
     * box; otherwise the video fits inside the area.
     */
    private fun setUpVideo(exMedia: MediaModel) {
        Visibility(true, requireView().findViewById<ProgressBar>(R.id.progressBar))
        if (liveViewModel.isVideoSquare()) {
            playerView().resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            val params = playerView().layoutParams as ConstraintLayout.LayoutParams
            params.dimensionRatio = "1:1"
            playerView().layoutParams = params
        } else {
            playerView().resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        }

        // For downloadable media types that have a URL, a file already saved at WorkoutUtils' path
        // is preferred, for example a previously downloaded video. Otherwise the remote URL is
        // used, or an empty string when it is null.
        if (WorkoutUtils.getDownloadableMediaEnum().contains(exMedia.type) && exMedia.url != null) {
            val filePath = WorkoutUtils.getDownloadableFileName(exMedia)
            if (File(filePath).exists()) {
                resolveUrl(filePath)
            } else {
                resolveUrl(exMedia.url ?: "")
            }
        } else {
            resolveUrl(exMedia.url ?: "")
        }
    }

    /**
     * Gray background with both players hidden and the image view shown. The listener returns
     * false so Glide still sets the GIF. On failure the spinner stays visible; on success it is
     * hidden. fitCenter keeps the whole frame visible.
     */
    override fun setUpGif(
        gifUrl: String
    ) {
        context?.resources?.getColor(com.seltafen.fitness.ui.R.color.background_gray)?.let {
            requireView().findViewById<View>(R.id.videoView).setBackgroundColor(
                it
            )
        }
        Visibility(false, playerView(), ytPlayerView())

        Visibility(true, requireView().findViewById<AppCompatImageView>(R.id.mediaIv), requireView().findViewById<ProgressBar>(R.id.progressBar))

        Glide.with(this).asGif().load(gifUrl).listener(object : RequestListener<GifDrawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<GifDrawable>?,
                isFirstResource: Boolean
            ): Boolean {
                return false
            }

            override fun onResourceReady(
                resource: GifDrawable?,
                model: Any?,
                target: Target<GifDrawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                Visibility(false, requireView().findViewById<ProgressBar>(R.id.progressBar))
                return false
            }
        }).fitCenter().into(requireView().findViewById<AppCompatImageView>(R.id.mediaIv))
    }

    /**
     * Same flow as setUpGif, but it loads a still bitmap and uses centerCrop, which fills the area
     * and may cut off the edges.
     */
    private fun setUpImage(imageUrl: String) {
        context?.resources?.getColor(com.seltafen.fitness.ui.R.color.background_gray)?.let {
            requireView().findViewById<View>(R.id.videoView).setBackgroundColor(
                it
            )
        }
        Visibility(false, playerView(), ytPlayerView())

        Visibility(true, requireView().findViewById<AppCompatImageView>(R.id.mediaIv), requireView().findViewById<ProgressBar>(R.id.progressBar))

        Glide.with(this).asBitmap().load(imageUrl).listener(object : RequestListener<Bitmap> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap>?,
                isFirstResource: Boolean
            ): Boolean {
                return false
            }

            override fun onResourceReady(
                resource: Bitmap?,
                model: Any?,
                target: Target<Bitmap>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                Visibility(false, requireView().findViewById<ProgressBar>(R.id.progressBar))
                return false
            }
        }).centerCrop().into(requireView().findViewById<AppCompatImageView>(R.id.mediaIv))
    }

    /**
     * Uses the "round" string when the type's segment config says it is not a set, and "set"
     * otherwise. When from or segmentConfig returns null, `== false` is false, so "set" is used.
     * The prefix mode then picks the base word alone, the localized type name from key
     * "type_<type>" alone, or "<type name> <word>"; unknown or null modes fall back to the word.
     */
    private fun prefixText(type: String): String {
        val textId = if (ExerciseTypeWo.from(type)?.segmentConfig()?.isSet() == false) {
            com.seltafen.fitness.ui.R.string.round
        } else {
            com.seltafen.fitness.ui.R.string.set
        }
        val text = getString(textId)
        return when (ExerciseTypeWo.from(type)?.segmentConfig()?.prefix) {
            SegmentConfig.Prefix.ONLY_TYPE.v -> {
                text
            }
            SegmentConfig.Prefix.ONLY_SELF.v -> {
                context?.keyToString("type_$type")?.capitalize() ?: ""
            }
            SegmentConfig.Prefix.BOTH.v -> {
                val current = context?.keyToString("type_$type")?.capitalize() ?: ""
                val main = text.capitalize()
                "$current $main"
            }
            else -> text
        }
    }

    /**
     * Returns early while the fragment is not visible, so reloads and state updates on a hidden
     * page leave its texts unchanged.
     */
    private fun setUpView(exerciseCell: ExerciseCell) {
        if (!isVisible) return

        // A null group type gives null here, since null is not equal to the default value;
        // prefixText then receives "" through the elvis below.
        val type = if (exerciseCell.group.type?.lowercase(Locale.getDefault()) != WorkoutSetType.DEFAULT.value) exerciseCell.group.type else ""
        requireView().findViewById<AppCompatTextView>(R.id.tvSetText).text = prefixText(type ?: "")

        // With current set 3 of 4 the counter reads "3 / 4"; AMRAP cells show only "3".
        requireView().findViewById<AppCompatTextView>(R.id.tvSetCountPrefix).text = exerciseCell.currentSet.toString()
        requireView().findViewById<AppCompatTextView>(R.id.tvSetCountSuffix).text = if (exerciseCell.isAmrap()) {
            ""
        } else {
            " / ${exerciseCell.group.sets}"
        }

        // Falls back to "--" when the exercise detail or its localized name is missing.
        requireView().findViewById<AppCompatTextView>(R.id.exerciseName).text =
            exerciseCell.exWrap()?.exDetail?.nameLocalized?.trim() ?: "--"
        requireView().findViewById<AppCompatTextView>(R.id.exerciseName).requestLayout()

        // The meta ref_type, when present, overrides the type from the exercise detail.
        val exerciseType: String? = if (exerciseCell.exMeta().ref_type == null) {
            exerciseCell.exWrap()?.exDetail?.type
        } else {
            exerciseCell.exMeta().ref_type
        }

        val notes = exerciseCell.group.notes
        Visibility(!notes.isNullOrEmpty(), requireView().findViewById(R.id.ivNote))

        Visibility(exerciseCell.hasAlternates(), requireView().findViewById<AppCompatImageView>(R.id.ivAltExs))

        // For duration exercises the side text appears only when a side exists and is not "none";
        // the meta side overrides the detail side.
        if (exerciseType == ExerciseType.DURATION.value) {
            val side = exerciseCell.exMeta().side ?: exerciseCell.exWrap()?.exDetail?.side
            val actualSecondaryText = if (side != "none") side else ""
            val hasSecondaryText = !actualSecondaryText.isNullOrEmpty()
            if (hasSecondaryText) {
                val secondaryText = secondaryText(exerciseCell)
                requireView().findViewById<AppCompatTextView>(R.id.secondaryText).text = secondaryText
                requireView().findViewById<AppCompatTextView>(R.id.secondaryTextMain).text = secondaryText
            }

            Visibility(
                hasSecondaryText,
                requireView().findViewById<AppCompatTextView>(R.id.secondaryText),
                requireView().findViewById<AppCompatTextView>(R.id.secondaryTextMain)
            )

            // don't need weights
            Visibility(
                false,
                requireView().findViewById<AppCompatTextView>(R.id.primaryTextWt),
                requireView().findViewById<AppCompatTextView>(R.id.secondaryTextWt),
                requireView().findViewById<AppCompatTextView>(R.id.primaryTextWtMain),
                requireView().findViewById<AppCompatTextView>(R.id.secondaryTextWtMain),
            )

            val onMain = liveViewModel.showVideo && !noVideo  // how we render

            Visibility(onMain, requireView().findViewById<AppCompatTextView>(R.id.primaryText), requireView().findViewById<AppCompatTextView>(R.id.secondaryText), requireView().findViewById<AppCompatTextView>(R.id.startInText))
            Visibility(!onMain, requireView().findViewById<AppCompatTextView>(R.id.primaryTextMain))

            // Each tick writes the formatted time to both primary texts and hides "starts in".
            // onMain is the value captured when this setUpView call ran.
            liveViewModel.durationTimerLiveData.observe(viewLifecycleOwner) {
                it?.let {
                    Visibility(false, requireView().findViewById<AppCompatTextView>(R.id.startInText))

                    Visibility((!onMain && hasSecondaryText), requireView().findViewById<AppCompatTextView>(R.id.secondaryTextMain))
                    Visibility((onMain && hasSecondaryText), requireView().findViewById<AppCompatTextView>(R.id.secondaryText))

                    val text = getMinuteSecond(it)
                    requireView().findViewById<AppCompatTextView>(R.id.primaryText).text = text
                    requireView().findViewById<AppCompatTextView>(R.id.primaryTextMain).text = text
                }
            }

            // The pre-start countdown shows the "starts in" label, on startInText over the video
            // or on secondaryTextMain on the background, and hides the side text over the video.
            liveViewModel.preDurationTimerLiveData.observe(viewLifecycleOwner) {
                it?.let {
                    val text = getMinuteSecond(it)
                    Visibility(onMain, requireView().findViewById<AppCompatTextView>(R.id.startInText))
                    Visibility(!onMain, requireView().findViewById<AppCompatTextView>(R.id.secondaryTextMain))
                    Visibility(false, requireView().findViewById<AppCompatTextView>(R.id.secondaryText))

                    requireView().findViewById<AppCompatTextView>(R.id.primaryText).text = text
                    requireView().findViewById<AppCompatTextView>(R.id.primaryTextMain).text = text

                    requireView().findViewById<AppCompatTextView>(R.id.secondaryTextMain).text = getString(com.seltafen.fitness.ui.R.string.startsInText)
                }
            }
        } else {
            // For counted exercises, for example, the unit "Reps Per Side" is lowercased to "reps
            // per side"; the overlay text replaces "per" with "/" to read "reps / side".
            val standardText = primaryText(exerciseCell)
            val secondaryText = secondaryText(exerciseCell).lowercase(Locale.getDefault())
            val weight = primaryWt(exerciseCell)
            val unit = secondaryWt(exerciseCell)

            Visibility(true, requireView().findViewById<AppCompatTextView>(R.id.primaryText), requireView().findViewById<AppCompatTextView>(R.id.secondaryText))
            requireView().findViewById<AppCompatTextView>(R.id.primaryText).text = standardText
            requireView().findViewById<AppCompatTextView>(R.id.primaryTextMain).text = standardText
            requireView().findViewById<AppCompatTextView>(R.id.secondaryText).text = secondaryText.replace("per", "/", ignoreCase = true)
            requireView().findViewById<AppCompatTextView>(R.id.secondaryTextMain).text = secondaryText
            // The weight views are shown only for a non-empty weight. When the weight is empty,
            // their visibility is left as it was before.
            if (weight.isNotEmpty()) {
                Visibility(
                    true,
                    requireView().findViewById<AppCompatTextView>(R.id.primaryTextWt),
                    requireView().findViewById<AppCompatTextView>(R.id.secondaryTextWt),
                    requireView().findViewById<AppCompatTextView>(R.id.primaryTextWtMain),
                    requireView().findViewById<AppCompatTextView>(R.id.secondaryTextWtMain),
                )
                requireView().findViewById<AppCompatTextView>(R.id.primaryTextWt).text = weight
                requireView().findViewById<AppCompatTextView>(R.id.secondaryTextWt).text = unit
                requireView().findViewById<AppCompatTextView>(R.id.primaryTextWtMain).text = weight
                requireView().findViewById<AppCompatTextView>(R.id.secondaryTextWtMain).text = unit
            }
        }
    }

    /**
     * Uses the first media entry of a video, link or image type. A non-GIF image goes to
     * setUpImage, and every other entry, GIF images included, goes to setUpVideo. An entry without
     * a URL sets noVideo.
     */
    private fun setUpMedia(exerciseCell: ExerciseCell) {
        // oneSet becomes true in both branches once a matching entry exists, so it stays false
        // only when there is no entry or the media list is null.
        var oneSet = false
        exerciseCell.exWrap()?.exDetail?.media?.filter {
            it.type in listOf(MediaEnums.VIMEO.value, MediaEnums.YOUTUBE.value, MediaEnums.LINK.value, MediaEnums.VIDEO.value, MediaEnums.IMAGE.value)
        }?.getOrNull(0)?.also {
            it.url?.also { url ->
                noVideo = false
                disableVideo(noVideo)
                (if (it.type == MediaEnums.IMAGE.value && !url.endsWith(".gif")) {
                    setUpImage(url)
                } else {
                    setUpVideo(it)
                }).also { oneSet = true }

            } ?: run {
                noVideo = true
                disableVideo(noVideo)
                oneSet = true
            }
        }

        // With no media entry, a thumbnail is shown when the view model allows it and one exists,
        // preferring a local copy; otherwise the page falls back to the no-video layout.
        if (!oneSet) {
            if (liveViewModel.showThumbnail() && !exerciseCell.exWrap()?.exDetail?.thumbnail.isNullOrEmpty()) {
                noVideo = false
                disableVideo(noVideo)

                exerciseCell.exWrap()?.exDetail?.thumbnail?.apply {
                    val thumb = MediaModel(MediaEnums.IMAGE.value, this)
                    val filePath = WorkoutUtils.getDownloadableFileName(thumb)
                    if (File(filePath).exists()) {
                        setUpImage(filePath)
                    } else {
                        setUpImage(this)
                    }
                }
            } else {
                noVideo = true
                disableVideo(noVideo)
            }
        }
    }

    /**
     * Resume and pause both re-run updateState, so the player matches the active index and
     * showVideo at each lifecycle step.
     */
    override fun onResume() {
        super.onResume()
        updateState()
    }

    override fun onPause() {
        super.onPause()
        updateState()
    }

    /**
     * Missing arguments give -1, which never equals an index of the cell list, so that page only
     * pauses.
     */
    private fun updateState() {
        val pos = arguments?.getInt(KEY_POSITION) ?: -1
        if (pos != liveViewModel.activeIndex) {
            pause()
            return
        }

        // Mute is set before play or pause, so audio follows the view model's rule as playback
        // starts.
        mute(liveViewModel.shouldMute())

        if (liveViewModel.showVideo) {
            playerState()
        } else {
            pause()
        }

        // The active cell must be an ExerciseCell at this point; any other type makes the cast
        // throw. This line runs only on the active page.
        setUpView(liveViewModel.getActiveCell() as ExerciseCell)
        disableVideo(!liveViewModel.showVideo or noVideo)
    }

    // Switches between the texts shown over the video and those shown on the plain background
    private fun disableVideo(disable: Boolean) {
        Visibility(disable, requireView().findViewById<AppCompatImageView>(R.id.exerciseBackground), requireView().findViewById<AppCompatTextView>(R.id.primaryTextMain), requireView().findViewById<AppCompatTextView>(R.id.secondaryTextMain))

        // The history buttons appear only when the view model holds a log history; the background
        // button shows with the video hidden, the overlay one with the video shown.
        Visibility((disable && liveViewModel.exerciseLogHistory != null), requireView().findViewById<AppCompatImageView>(R.id.logHistoryMainBtn))
        Visibility((!disable && liveViewModel.exerciseLogHistory != null), requireView().findViewById<AppCompatImageView>(R.id.logHistoryBtn))

        // The weight and secondary views show only when they already have text, so this depends on
        // setUpView having filled them first. For example, with disable true and primaryTextWtMain
        // set to "20", both weight views on the background are shown.
        Visibility(
            disable && !requireView().findViewById<AppCompatTextView>(R.id.primaryTextWtMain)?.text.isNullOrEmpty(),
            requireView().findViewById<AppCompatTextView>(R.id.primaryTextWtMain),
            requireView().findViewById<AppCompatTextView>(R.id.secondaryTextWtMain)
        )

        Visibility(
            !disable,
            requireView().findViewById<AppCompatTextView>(R.id.primaryText)
        )
        Visibility(
            !disable && !requireView().findViewById<AppCompatTextView>(R.id.secondaryText)?.text.isNullOrEmpty(),
            requireView().findViewById<AppCompatTextView>(R.id.secondaryText)
        )
        Visibility(
            !disable && !requireView().findViewById<AppCompatTextView>(R.id.primaryTextWt)?.text.isNullOrEmpty()
            , requireView().findViewById<AppCompatTextView>(R.id.primaryTextWt),
            requireView().findViewById<AppCompatTextView>(R.id.secondaryTextWt)
        )
    }

    /**
     * instance stores the position in the arguments Bundle, which the fragment keeps when it is
     * recreated; viewInitialization and updateState read it back.
     */
    companion object {
        const val KEY_POSITION = "key_position"
        fun instance(position: Int): ASExerciseFragment {
            return ASExerciseFragment().apply {
                val bundle = Bundle()
                bundle.putInt(KEY_POSITION, position)
                arguments = bundle
            }
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_as_exercise
    }

    /**
     * Both bar methods return color resource ids, not color values.
     */
    override fun navigationBarColor(): Int {
        return com.seltafen.fitness.ui.R.color.live_workout_ex_header_bg
    }

    override fun statusBarColor(): Int {
        return com.seltafen.fitness.ui.R.color.live_workout_bg
    }
}
