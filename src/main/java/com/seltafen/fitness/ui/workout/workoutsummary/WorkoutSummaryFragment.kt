/*
 * Shows the summary screen after a workout or cardio session: duration, calories, heart rate, a
 * three-way difficulty rating and a free-text review, with an option to pull calories and heart
 * rate from Google Fit or Fitbit. On setup it picks the workout or cardio view model held by the
 * parent fragment, based on the "WorkoutType" argument, then registers observers, paints the
 * background and fills in the default values. Synced tracker data comes back through
 * WorkoutDetailViewModel.mFitnessTrackerData, and edits made on the mark-complete screen come back
 * through isWorkoutStatsEditComplete, which redraws the stats from liveViewModel. The chosen
 * difficulty lives in feedBackSelected until submitReview or openMarkCompleteFragment writes it to
 * liveViewModel.
 */
package com.seltafen.fitness.ui.workout.workoutsummary

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.seltafen.fitness.modules.home.HomeDataUtils
import com.seltafen.fitness.modules.workout.utils.WorkoutFeedback
import com.seltafen.fitness.modules.workout.viewmodel.WorkoutDetailViewModel
import com.seltafen.fitness.support.extension.toChronometerTimeString
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.data.FitnessTracker
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.fitness.ui.views.EditTextBottomSheetDialogFragment
import com.seltafen.fitness.ui.workout.BaseWorkoutViewModel
import com.seltafen.fitness.ui.workout.LiveCardioViewModel
import com.seltafen.fitness.ui.workout.LiveWorkoutViewModel
import com.seltafen.fitness.ui.workout.WearableDialogFragment
import com.seltafen.fitness.ui.workout.socialshare.SocialShareInfo
import com.seltafen.fitness.ui.workout.workoutmarkcomplete.WorkoutMarkCompleteFragment
import com.seltafen.fitness.utils.startSocialShareActivity
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.WorkoutDayWiseRepository
import com.seltafen.repository.data.Workout
import com.seltafen.repository.fitbit.FitBitApiManager
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.util.AnalyticsUtils
import com.seltafen.repository.util.ConfigUtils
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.util.Calendar
import java.util.Date

/**
 * Acts as its own click listener for every summary control, receives review text from the
 * bottom-sheet editor and handles callbacks from the wearable dialog.
 */
class WorkoutSummaryFragment : BaseFragment<LiveWorkoutViewModel>(), View.OnClickListener,
    EditTextBottomSheetDialogFragment.TextReceiver,
    WearableDialogFragment.OnInteractionListener {

    /**
     * Assigned only in viewInitialization from the arguments, so every summary method that reads
     * duration, calories or feedback depends on that method having run first.
     */
    lateinit var liveViewModel: BaseWorkoutViewModel
    /**
     * Required by the base fragment; the stats shown here are read from liveViewModel, not from
     * this instance.
     */
    override val viewModel: LiveWorkoutViewModel by inject()
    /**
     * Koin's sharedViewModel scopes this to the host activity, so tracker results and the
     * edit-complete flag are shared with the other fragments in that activity.
     */
    val workoutDetailViewModel by sharedViewModel<WorkoutDetailViewModel>()
    private val appPreference by inject<AppPreference>()

    lateinit var currentTime: Calendar

    /**
     * Stores a WorkoutFeedback ordinal rather than the enum itself; the JUST_RIGHT default matches
     * the justRightClicked call in setupListeners, so the highlighted button and the stored value
     * agree from the start.
     */
    private var feedBackSelected = WorkoutFeedback.JUST_RIGHT.ordinal

    override fun getLayoutRes(): Int {
        return R.layout.fragment_workout_summary
    }

    override fun statusBarColor(): Int {
        return R.color.black
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        arguments?.apply {
            // Any other value, including a missing argument, falls through to the cardio view
            // model.
            if (getString("WorkoutType") == HomeDataUtils.WorkoutTypes.WORKOUT.value) {
                // Scoped to the parent fragment so the summary reads the same instance the live
                // session filled with duration and stats; the factory passes in the application
                // and preferences.
                liveViewModel = ViewModelProviders.of(
                    requireParentFragment(),
                    LiveWorkoutViewModel.PrefViewModelFactory(
                        requireActivity().application,
                        appPreference
                    )
                ).get(LiveWorkoutViewModel::class.java)
            } else {
                liveViewModel = ViewModelProviders.of(
                    requireParentFragment(),
                    LiveCardioViewModel.PrefViewModelFactory(
                        requireActivity().application,
                        appPreference
                    )
                ).get(LiveCardioViewModel::class.java)
            }
        }
        // The observers go in before setSummaryData, because setSummaryData can trigger a sync
        // through the wearable dialog and its results must have a listener.
        setupViewModelObserver()
        setSummaryBackground()
        setSummaryData()
        setupListeners(view)
        requireView().findViewById<AppCompatTextView>(R.id.summaryHeading).text =
            getString(R.string.summary)
        requireView().findViewById<AppCompatTextView>(R.id.tvFeedbackText).text =
            getString(R.string.feedbackTitle)
    }

    private fun setupViewModelObserver() {
        // Only non-null calories and average heart rate replace the placeholders, so a partial
        // result leaves the other field showing no_value.
        workoutDetailViewModel.mFitnessTrackerData.observe(viewLifecycleOwner, Observer { response ->
            if (response.isSuccessful()) {
                response.data()?.let { fitnessData ->
                    fitnessData.calories?.let {
                        requireView().findViewById<AppCompatTextView>(R.id.tvCaloriesBurntValue).text =
                            fitnessData.calories.toString()
                    }
                    fitnessData.heartRateAvg?.let {
                        requireView().findViewById<AppCompatTextView>(R.id.tvHeartRateValue).text =
                            fitnessData.heartRateAvg.toString()
                    }

                }

            } else if (response.error != null) {
                // Uses the error's message when there is one, and otherwise a generic retry
                // string.
                val message = response.error()?.message
                    ?: resources.getString(R.string.something_went_wrong_try_again)
                showLongToast(message)
            }
        })

        // Only a true value redraws the stats; a false emission is ignored.
        workoutDetailViewModel.isWorkoutStatsEditComplete
            .observe(viewLifecycleOwner, Observer { isEdited ->
                if (isEdited) {
                    setSummaryDataAfterEdit()
                }
            })
    }

    private fun setupListeners(view: View) {
        view.findViewById<AppCompatImageView>(R.id.ivEasy).setOnClickListener(this)
        view.findViewById<AppCompatImageView>(R.id.ivHard).setOnClickListener(this)
        view.findViewById<AppCompatImageView>(R.id.ivJustRight).setOnClickListener(this)
        view.findViewById<AppCompatButton>(R.id.btn_share_a_story).setOnClickListener(this)
        view.findViewById<AppCompatTextView>(R.id.tvReview).setOnClickListener(this)
        view.findViewById<AppCompatImageView>(R.id.iv_edit).setOnClickListener(this)
        view.findViewById<AppCompatTextView>(R.id.tv_done).setOnClickListener(this)
        // Makes the buttons match the default feedBackSelected value.
        justRightClicked()
    }


    /**
     * Shows the live duration and puts placeholders in calories and heart rate, which stay until a
     * sync or an edit fills them.
     */
    private fun setSummaryData() {
        currentTime = Calendar.getInstance()
        requireView().findViewById<AppCompatTextView>(R.id.tvDurationValue).text =
            liveViewModel.duration.toChronometerTimeString()

        requireView().findViewById<AppCompatTextView>(R.id.tvCaloriesBurntValue).text =
            getString(R.string.no_value)
        requireView().findViewById<AppCompatTextView>(R.id.tvHeartRateValue).text =
            getString(R.string.no_value)

        ((requireView().findViewById<AppCompatTextView>(
            R.id.tvHeartRateText
        ))).text =
            getString(R.string.heartRate)

        // Each tap starts a fresh sync; the results arrive through the mFitnessTrackerData
        // observer.
        requireView().findViewById<AppCompatTextView>(R.id.syncCalories).setOnClickListener {
            syncFitnessData()
        }

        showWearableDialog()
    }

    /**
     * If the view model allows the dialog and a tracker is both enabled in preferences and
     * connected, the dialog is offered; in every other case Google Fit recording is stopped
     * without asking.
     */
    private fun showWearableDialog() {
        if (workoutDetailViewModel.shouldShowWearableDialog()) {
            val isGoogleFitConnected = if (!appPreference.isGoogleFitEnabled) {
                false
            } else {
                GoogleFitApi.checkGoogleFitStatus(requireContext())
            }
            val isFitbitConnected = if (!appPreference.isFitbitEnabled) {
                false
            } else FitBitApiManager.isAuthorized()

            // Google Fit wins when both trackers are connected.
            val fitnessTracker = when {
                isGoogleFitConnected -> FitnessTracker.GOOGLE_FIT
                isFitbitConnected -> FitnessTracker.FITBIT
                else -> null
            }

            if (fitnessTracker != null) {
                WearableDialogFragment.newInstance(fitnessTracker, false)
                    .show(childFragmentManager, "javaClass")
            } else {
                // Directly stop recording, without showing dialog.
                GoogleFitApi.stopWorkoutRecording(requireActivity())
            }
        } else {
            // Directly stop recording but don't show dialog.
            GoogleFitApi.stopWorkoutRecording(requireActivity())
        }
    }

    /**
     * Redraws the screen from liveViewModel after the mark-complete screen edits it, including the
     * saved difficulty and review note.
     */
    private fun setSummaryDataAfterEdit() {
        requireView().findViewById<AppCompatTextView>(R.id.tvDurationValue).text =
            liveViewModel.duration.toChronometerTimeString()

        val calories = liveViewModel.calories
        // Values below 1 count as missing: 0 calories shows no_value, while 250 shows "250".
        requireView().findViewById<AppCompatTextView>(R.id.tvCaloriesBurntValue).text =
            if (calories < 1) getString(R.string.no_value) else calories.toString()

        val minHr = liveViewModel.minHeartRate
        val maxHr = liveViewModel.maxHeartRate
        // The min/max label replaces "heart rate" only when both values are above 1; for example,
        // min 0 and max 150 keep the previous label.
        if (minHr > 1 && maxHr > 1) {
            ((requireView().findViewById<AppCompatTextView>(
                R.id.tvHeartRateText
            ))).text =
                getString(R.string.fitness_bmp_min_max, minHr.toString(), maxHr.toString())
        }
        val avgHr = liveViewModel.avgHeartRate
        requireView().findViewById<AppCompatTextView>(R.id.tvHeartRateValue).text =
            if (avgHr < 1) getString(R.string.no_value) else avgHr.toString()

        // A feedback value that matches none of the three ordinals leaves the current selection as
        // it is.
        when {
            liveViewModel.workoutFeedBackType == WorkoutFeedback.EASY.ordinal -> easyClicked()
            liveViewModel.workoutFeedBackType == WorkoutFeedback.JUST_RIGHT.ordinal -> justRightClicked()
            liveViewModel.workoutFeedBackType == WorkoutFeedback.HARD.ordinal -> hardClicked()
        }
        requireView().findViewById<AppCompatTextView>(R.id.tvReview).text =
            liveViewModel.workoutFeedBackReviewNotes
    }


    /**
     * Fills the header with a linear gradient from the top-right to the bottom-left corner, using
     * the configured cardio colours for CARDIO and the workout colours for every other type.
     */
    private fun setSummaryBackground() {
        val workoutType = requireArguments().getString("WorkoutType")
        val colors =
            if (workoutType == HomeDataUtils.WorkoutTypes.CARDIO.value)
                ConfigUtils.getCardioColors()
            else
                ConfigUtils.getWorkoutColors()
        val gd = GradientDrawable(
            GradientDrawable.Orientation.TR_BL,
            colors
        )
        gd.gradientType = GradientDrawable.LINEAR_GRADIENT
        gd.shape = GradientDrawable.RECTANGLE
        requireView().findViewById<View>(R.id.bg_summary_view).background = gd
    }

    /**
     * The first four branches compare against ids found in the current view, and the rest compare
     * against resource ids directly; both come to the same ids while the view exists.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            view?.findViewById<AppCompatImageView>(R.id.ivEasy)?.id -> {
                easyClicked()
            }
            view?.findViewById<AppCompatImageView>(R.id.ivHard)?.id -> {
                hardClicked()
            }
            view?.findViewById<AppCompatImageView>(R.id.ivJustRight)?.id -> {
                justRightClicked()
            }
            view?.findViewById<AppCompatTextView>(R.id.tvReview)?.id -> {
                openBottomSheetEditTextDialog()
            }
            R.id.iv_edit -> {
                openMarkCompleteFragment()
            }
            // The review is saved before the activity finishes, so whatever was typed or selected
            // last is what gets stored.
            R.id.tv_done -> {
                submitReview()
                requireActivity().finish()
            }
            // Logs the share event, opens the share screen and then saves the review, so sharing
            // also stores the feedback.
            R.id.btn_share_a_story -> {
                AnalyticsUtils.logEvent(
                    "share_progress_started",
                    hashMapOf(
                        "plan_day" to AnalyticsUtils.planDayDiff.toString(),
                        "source" to "wo_summary",
                        "workout_id" to AnalyticsUtils.workoutId
                    )
                )
                navigateToSocialShareActivity()
                submitReview()
            }
        }
    }

    /**
     * Sends the selected difficulty and the review text currently on screen, using an empty string
     * if the text is null.
     */
    private fun submitReview() {
        val review: CharSequence = requireView().findViewById<AppCompatTextView>(R.id.tvReview).text ?: ""
        liveViewModel.updateFeedback(feedBackSelected, review.toString())
    }

    /**
     * Writes the feedback type and notes to liveViewModel before leaving, so
     * setSummaryDataAfterEdit can restore them when the edit screen reports completion.
     */
    private fun openMarkCompleteFragment() {
        liveViewModel.updateFeedBackType(feedBackSelected)
        val review: CharSequence = requireView().findViewById<AppCompatTextView>(R.id.tvReview).text ?: ""
        liveViewModel.updateFeedBackReviewNotes(review.toString())
        val workoutType = requireArguments().getString("WorkoutType")
        val workoutData = requireArguments().getParcelable<Workout>("workoutData")
        // Navigation happens only when both the workout and its type were passed in newInstance;
        // otherwise the tap does nothing.
        if (workoutData != null && workoutType != null) {
            addFragments(
                requireActivity() as BaseActivity<*>,
                WorkoutMarkCompleteFragment.newInstance(workoutData, workoutType, true),
                R.id.workout_details,
                true,
                true,
                false,
                true
            )
        }
    }

    /**
     * Builds the share payload from the text on screen rather than from the view model, so it
     * reflects synced or edited values.
     */
    private fun navigateToSocialShareActivity() {
        val duration =
            requireView().findViewById<AppCompatTextView>(R.id.tvDurationValue).text.toString()
        val calories =
            requireView().findViewById<AppCompatTextView>(R.id.tvCaloriesBurntValue).text.toString()
        val heartRate =
            requireView().findViewById<AppCompatTextView>(R.id.tvHeartRateValue).text.toString()
        val workoutName = liveViewModel.workout?.nameLocalized ?: ""
        val trainerName = TrainerRepository.getTrainer()?.trainer?.profile?.name ?: ""

        requireActivity().startSocialShareActivity(
            SocialShareInfo(
                workoutName,
                trainerName,
                duration,
                if (calories == getString(R.string.no_value)) 0 else calories.toInt(),
                if (heartRate == getString(R.string.no_value)) 0 else heartRate.toInt(),
                null
            )
        )
    }

    /**
     * Highlights the Easy button and resets the other two to a transparent background and steel
     * text; justRightClicked and hardClicked follow the same pattern, so a style change has to be
     * made in all three.
     */
    private fun easyClicked() {
        feedBackSelected = WorkoutFeedback.EASY.ordinal
        requireView().findViewById<AppCompatImageView>(R.id.ivEasy).background =
            ContextCompat.getDrawable(requireActivity(), R.drawable.easy_btn_click)
        requireView().findViewById<AppCompatTextView>(R.id.tvEasy).setTextColor(
            ContextCompat.getColor(requireActivity(), R.color.black)
        )

        requireView().findViewById<AppCompatImageView>(R.id.ivJustRight).background =
            ContextCompat.getDrawable(requireActivity(), R.drawable.transparent_background)
        requireView().findViewById<AppCompatTextView>(R.id.tvJustRight).setTextColor(
            ContextCompat.getColor(requireActivity(), R.color.steel_color)
        )

        requireView().findViewById<AppCompatImageView>(R.id.ivHard).background =
            ContextCompat.getDrawable(requireActivity(), R.drawable.transparent_background)
        requireView().findViewById<AppCompatTextView>(R.id.tvHard).setTextColor(
            ContextCompat.getColor(requireActivity(), R.color.steel_color)
        )
    }

    /**
     * Also called from setupListeners to set the default selection.
     */
    private fun justRightClicked() {
        feedBackSelected = WorkoutFeedback.JUST_RIGHT.ordinal
        requireView().findViewById<AppCompatImageView>(R.id.ivJustRight).background =
            ContextCompat.getDrawable(requireActivity(), R.drawable.just_right_btn_click)
        requireView().findViewById<AppCompatTextView>(R.id.tvJustRight).setTextColor(
            ContextCompat.getColor(requireActivity(), R.color.black)
        )

        requireView().findViewById<AppCompatImageView>(R.id.ivEasy).background =
            ContextCompat.getDrawable(requireActivity(), R.drawable.transparent_background)
        requireView().findViewById<AppCompatTextView>(R.id.tvEasy).setTextColor(
            ContextCompat.getColor(requireActivity(), R.color.steel_color)
        )

        requireView().findViewById<AppCompatImageView>(R.id.ivHard).background =
            ContextCompat.getDrawable(requireActivity(), R.drawable.transparent_background)
        requireView().findViewById<AppCompatTextView>(R.id.tvHard).setTextColor(
            ContextCompat.getColor(requireActivity(), R.color.steel_color)
        )
    }

    /**
     * Same highlight-and-reset pattern as easyClicked, here for Hard.
     */
    private fun hardClicked() {
        feedBackSelected = WorkoutFeedback.HARD.ordinal
        requireView().findViewById<AppCompatImageView>(R.id.ivHard).background =
            ContextCompat.getDrawable(requireActivity(), R.drawable.hard_btn_click)
        requireView().findViewById<AppCompatTextView>(R.id.tvHard).setTextColor(
            ContextCompat.getColor(requireActivity(), R.color.black)
        )

        requireView().findViewById<AppCompatImageView>(R.id.ivEasy).background =
            ContextCompat.getDrawable(requireActivity(), R.drawable.transparent_background)
        requireView().findViewById<AppCompatTextView>(R.id.tvEasy).setTextColor(
            ContextCompat.getColor(requireActivity(), R.color.steel_color)
        )

        requireView().findViewById<AppCompatImageView>(R.id.ivJustRight).background =
            ContextCompat.getDrawable(requireActivity(), R.drawable.transparent_background)
        requireView().findViewById<AppCompatTextView>(R.id.tvJustRight).setTextColor(
            ContextCompat.getColor(requireActivity(), R.color.steel_color)
        )
    }

    /**
     * Builds the query window from the stored day start time, or from the current time if none is
     * stored, and asks whichever tracker is connected, checking Google Fit before Fitbit.
     */
    private fun syncFitnessData(showTaskStatus: Boolean  = true) {

        val workoutStartTime = Calendar.getInstance().apply {
            time =
                WorkoutDayWiseRepository.getLocalCopy()?.dayWise?.start_time?.toDate() ?: Date()
            // Moves the start back by 300 seconds; because the end time below adds the same 300
            // seconds back, the window ends at the original start plus the duration. For a
            // 10:00:00 start and 1800 seconds, the query runs from 09:55:00 to 10:30:00.
            add(Calendar.SECOND, -300)
        }

        val workoutEndTime = Calendar.getInstance().apply {
            time = workoutStartTime.time
            add(Calendar.SECOND, liveViewModel.duration + 300) // To provide buffer
        }


        when {
            GoogleFitApi.checkGoogleFitStatus(requireContext()) -> {
                workoutDetailViewModel.getFitnessDataViaGoogleFit(
                    liveViewModel.duration,
                    workoutStartTime,
                    workoutEndTime
                )
            }
            // Fitbit gets only the duration and the shifted start, not the end time.
            FitBitApiManager.isAuthorized() -> {
                workoutDetailViewModel.getFitnessDataViaFitBit(
                    liveViewModel.duration,
                    workoutStartTime
                )
            }
            else -> {
                val message = getString(R.string.woSyncNotAvailable)
                showLongToast(message)
            }
        }
    }

    /**
     * Opens the editor pre-filled with the current review and registers this fragment as the
     * receiver, so the edited text comes back through onTextReceived.
     */
    private fun openBottomSheetEditTextDialog() {
        val text: CharSequence = requireView().findViewById<AppCompatTextView>(R.id.tvReview).text ?: ""
        val fragment = EditTextBottomSheetDialogFragment.newInstance(text.toString())
        fragment.addTextWatcher(this)
        fragment.show(requireActivity().supportFragmentManager, "EditTextBottomSheetDialogFragment")
    }

    /**
     * Updates only the label; the text reaches the view model later, through submitReview or
     * openMarkCompleteFragment.
     */
    override fun onTextReceived(text: String) {
        requireView().findViewById<AppCompatTextView>(R.id.tvReview).text = text
    }

    override fun onWorkoutStart(tracker: FitnessTracker?) {
    }

    /**
     * Stops Google Fit recording only when Google Fit is the tracker, then syncs for any tracker,
     * including null.
     */
    override fun onWorkoutStop(tracker: FitnessTracker?) {
        if (tracker == FitnessTracker.GOOGLE_FIT) {
            GoogleFitApi.stopWorkoutRecording(requireActivity())
        }
        syncFitnessData()
    }

    override fun onWearableConnect() {

    }

    /**
     * Opens the Fitbit app only when a launch intent exists and resolves to an activity; otherwise
     * nothing happens.
     */
    override fun onFitbitSync() {
        val intent = activity?.packageManager?.getLaunchIntentForPackage("com.fitbit.FitbitMobile")
        if (intent != null) {
            val info = activity?.packageManager?.resolveActivity(intent, 0)
            if (info != null) {
                startActivity(intent)
            }
        }
    }

    companion object {

        /**
         * The "WorkoutType" value must match a HomeDataUtils.WorkoutTypes value to pick the right
         * view model and colours; "workoutData" is required for the edit screen, and this class
         * reads the duration from liveViewModel, not from the "duration" argument.
         */
        fun newInstance(workout: Workout, timeTaken : Int, type: String) = WorkoutSummaryFragment().apply {
            arguments = Bundle().apply {
                putInt("duration", timeTaken)
                putString("WorkoutType", type)
                putParcelable("workoutData", workout)
            }
        }
    }

}
