/*
 * Runs the live workout screen: a pager of workout cells, an exercise picker, the upcoming-cell
 * preview, timers, and overlays for the countdown, pause, settings, logging and summary. Data
 * flows one way, from LiveData in a fragment-scoped LiveWorkoutViewModel into the views, while
 * taps and lifecycle callbacks call back into that view model. The order of setup matters:
 * viewInitialization builds the view model, adapter and picker, then setupViewModelObserver
 * attaches every observer before calling setUp and showing the timer overlay. The chronometer does
 * not start until startWorkoutLiveData emits true, and from then on pauseListener drives its pause
 * and resume through updateState. WorkoutDayWiseRepository's static local copies are shared state:
 * the workout duration is read from them and they are cleared when the view is destroyed.
 */
package com.seltafen.fitness.ui.workout

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.Space
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProviders
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.HomeDataUtils
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.setAnimatedProgress
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.extension.toChronometerTimeString
import com.seltafen.fitness.support.utils.animateToHeight
import com.seltafen.fitness.support.utils.dump
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.setCurrentItem
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.core.ChildFragmentListener
import com.seltafen.fitness.ui.helper.ChronometerHelper
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.fitness.ui.workout.exercisedetail.ExerciseDetailSheetFragment
import com.seltafen.fitness.ui.workout.workoutprogress.WorkoutPausedFragment
import com.seltafen.fitness.ui.workout.workoutsettings.WorkoutSettingFragment
import com.seltafen.fitness.ui.workout.workoutsummary.WorkoutSummaryFragment
import com.seltafen.repository.core.WorkoutDayWiseRepository
import com.seltafen.repository.data.Workout
import com.seltafen.repository.hubspot.HubSpotManager
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.util.AnalyticsUtils
import kotlinx.android.synthetic.main.fragment_live_workout.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.util.Locale

class LiveWorkoutFragment : BaseFragment<LiveWorkoutViewModel>(), ChildFragmentListener {

    /**
     * Base-class view model shared with the activity; every call in this fragment goes through
     * liveViewModel instead.
     */
    override val viewModel: LiveWorkoutViewModel by sharedViewModel()

    /**
     * Fragment-scoped instance created in viewInitialization with a factory that receives
     * appPreference; listeners and observers rely on it being assigned first.
     */
    lateinit var liveViewModel: LiveWorkoutViewModel
    private var workout: Workout? = null
    private lateinit var adapter: WorkoutPagerAdapter
    private var dayId: String? = null
    /**
     * Height left for the exercise picker below the pager and collapsed video, measured on the
     * first layout pass that finds it still 0; also the distance the picker slides in pickerMode.
     */
    var pickerHeight = 0
    var defaultVideoViewHeight = 0
    /**
     * Sixteen-by-nine height for the screen width, for example 1080 px wide gives (1080 *
     * 0.5625).toInt() = 607 px.
     */
    var collapsedVideoViewHeight = 0
    /**
     * Stays false until the pager makes its first jump without animation; every later page change
     * animates. The "no" button of the unfinished dialog resets it so the jump back is immediate.
     */
    var shouldAnimateCellChange: Boolean = false

    /**
     * Lazy because the chronometer view exists only after the layout is inflated; first access
     * must come after that or requireView throws.
     */
    private val chronometerHelper: ChronometerHelper by lazy {
        ChronometerHelper(requireView().findViewById(R.id.chronometer))
    }

    val appPreference by lazy { inject<AppPreference>().value }

    override fun getLayoutRes() = R.layout.fragment_live_workout

    /**
     * If the fragment has no arguments, the pager, picker, observers and listeners are never set
     * up, so the screen stays inert.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        activity?.apply {
            // Reads live_wo_text_color from the theme, falling back to white, then turns it into a
            // "#aarrggbb" string and parses it back, e.g. 0xFFFFFFFF becomes "#ffffffff".
            val arrayColor =
                obtainStyledAttributes(intArrayOf(R.attr.live_wo_text_color))
            val hex = "#" + Integer.toHexString(
                arrayColor.getColor(0, ContextCompat.getColor(this, R.color.white))
            )
            val textColor = Color.parseColor(hex)
            requireView().findViewById<Chronometer>(R.id.chronometer)
                .setTextColor(textColor)
            requireView().findViewById<AppCompatTextView>(R.id.tvAmrapTime)
                .setTextColor(textColor)
            // A TypedArray from obtainStyledAttributes has to be recycled once the color has been
            // read.
            arrayColor.recycle()
        }

        liveViewModel = ViewModelProviders.of(this, LiveWorkoutViewModel.PrefViewModelFactory(requireActivity().application, appPreference))[LiveWorkoutViewModel::class.java]
        // 16:9 height of the collapsed video view
        collapsedVideoViewHeight = (getScreenWidth() * 0.5625).toInt()
        // The global layout listener runs on every layout pass, so the pickerHeight == 0 check
        // makes the measurement one-off; e.g. a 2000 px layout with the pager at y 300 and a 607
        // px video gives 1093 px.
        requireView().findViewById<Space>(R.id.space2).viewTreeObserver
            .addOnGlobalLayoutListener {
                if (requireView().findViewById<Space>(R.id.space2) != null && pickerHeight == 0) {
                    pickerHeight =
                        (constraintLayout.height - (workoutPager.y + collapsedVideoViewHeight)).toInt()
                    animateToHeight(exPickerContainer,pickerHeight)
                }
            }
        arguments?.let {
            // The adapter starts empty and is filled by stateCellsLiveData.
            adapter = WorkoutPagerAdapter(arrayListOf(), this@LiveWorkoutFragment)
            workoutPager.adapter = adapter
            // Swiping is off, so pages change only through the setCurrentItem calls in the
            // activeIndexLiveData observer.
            workoutPager.isUserInputEnabled = false
            workout = it.getParcelable("workoutData")
            // Keys match newInstance; a missing or null dayId reads as an empty string.
            dayId = it.getString("dayId", "")
            // The picker is placed in its container and added to the back stack before any
            // observer runs.
            ExPickerFragment.newInstance().apply {
                this@LiveWorkoutFragment.childFragmentManager.beginTransaction()
                    .replace(R.id.exPickerContainer, this, this.fragmentTag())
                    .addToBackStack(null)
                    .commit()
            }
            // Observers are attached before the listeners, and setupViewModelObserver also starts
            // the workout set-up.
            setupViewModelObserver()
            setupListener()
        }


    }


    private fun setupListener() {
        // Pauses first so the view model state is paused even when startPausedFragment declines to
        // show the overlay.
        pause.setOnClickListener {
            requestPause()
            startPausedFragment()
        }

        ivEdit.setOnClickListener {
            requestPause()
            startSettingFragment()
        }
        // Flips pickerMode, whose observer slides the picker and swaps the icon.
        ivListMenu.setOnClickListener {
            liveViewModel.toggleMode()
        }
        // Next and previous share one lastClickTime, so any second tap on either button within 700
        // ms of the last accepted tap is dropped.
        nextExerciseBtn.setOnClickListener {
            if (System.currentTimeMillis() - lastClickTime < 700)
                return@setOnClickListener
            lastClickTime = System.currentTimeMillis()
            moveNext()

        }
        prevExerciseBtn.setOnClickListener {
            if (System.currentTimeMillis() - lastClickTime < 700)
                return@setOnClickListener
            lastClickTime = System.currentTimeMillis()
            movePrevious()
        }
    }

    /**
     * Starts at construction time, so a tap within 700 ms of the fragment being created is also
     * ignored.
     */
    private var lastClickTime = System.currentTimeMillis()

    @SuppressLint("SetTextI18n")
    private fun setupViewModelObserver() {

        // Empty observers keep these mediator LiveData active; a MediatorLiveData only listens to
        // its sources while it has an active observer.
        liveViewModel.dayMediatorLiveData.observe(viewLifecycleOwner) {}
        liveViewModel.dayWiseLiveData.observe(viewLifecycleOwner) {}
        liveViewModel.exercisesMediatorLiveData.observe(viewLifecycleOwner) {}
        liveViewModel.stateCellsLiveData.observe(viewLifecycleOwner) {
            it?.let {
                adapter.update(it)
            }
        }

        // A null upcoming cell means nothing follows: the label switches to "completed" and the
        // rep and weight views are hidden.
        liveViewModel.upcomingCellLiveData.observe(viewLifecycleOwner) {
            it?.let {
                Visibility(
                    true, nextRepText, nextRepCount
                )
                nextFakeText.visibility = View.INVISIBLE
                setUpcomingCell(it)
            } ?: kotlin.run {
                nextExercise.text = getString(com.seltafen.fitness.ui.R.string.completed)
                Visibility(
                    false, nextRepText, nextRepCount, nextFakeText, primaryNextWt, secondaryNextWt
                )
            }
        }

        // When asked, pushes the helper's completed seconds into the view model.
        liveViewModel.chronometerUpdate.observe(viewLifecycleOwner) {
            if (it == true) {
                liveViewModel.setActiveTimeElapsed(chronometerHelper.getCompletedTimeInSec().toInt())
            }
        }

        // One main-thread handler for the delayed page changes below; its pending callbacks are
        // removed when the view lifecycle is destroyed.
        val handler = Handler(Looper.getMainLooper())
        liveViewModel.activeIndexLiveData.observe(viewLifecycleOwner) {
            // Index 0 disables the previous button and tints it with live_wo_disable_arrow
            // (fallback color_D3D9DB); any later index tints it with live_wo_tint (fallback
            // white).
            prevExerciseBtn.isEnabled = it > 0
            activity?.apply {
                if (it > 0) {
                    val arrayColor =
                        obtainStyledAttributes(intArrayOf(R.attr.live_wo_tint))
                    val hex = "#" + Integer.toHexString(
                        arrayColor.getColor(
                            0,
                            ContextCompat.getColor(
                                this,
                                R.color.white
                            )
                        )
                    )
                    requireView().findViewById<AppCompatImageView>(R.id.prevExerciseBtn)
                        .setColorFilter(
                            Color.parseColor(
                                hex
                            )
                        )
                    arrayColor.recycle()
                } else {
                    val arrayColor =
                        obtainStyledAttributes(intArrayOf(R.attr.live_wo_disable_arrow))
                    val hex = "#" + Integer.toHexString(
                        arrayColor.getColor(
                            0,
                            ContextCompat.getColor(
                                this,
                                com.seltafen.fitness.ui.R.color.color_D3D9DB
                            )
                        )
                    )
                    requireView().findViewById<AppCompatImageView>(R.id.prevExerciseBtn)
                        .setColorFilter(
                            Color.parseColor(
                                hex
                            )
                        )
                    arrayColor.recycle()
                }
            }
            // Stops here when the adapter is still empty or the index is past its item count, so
            // the pager is not moved before cells arrive.
            if (it > adapter.itemCount || adapter.itemCount == 0) {
                return@observe
            }
            val activeCell = liveViewModel.getActiveCell()
            // The AMRAP/EMOM timer container is shown only for a BaseExCell flagged AMRAP or EMOM.
            val flag = when (activeCell) {
                is BaseExCell -> {
                    activeCell.isAmrap() || activeCell.isEmom()
                }

                else -> false
            }
            Visibility(
                flag, amrapContainer
            )

            videoProgress.setAnimatedProgress(liveViewModel.completedPercentage())

            // After 100 ms the first change jumps straight to the index, and the flag is set only
            // if no fake drag is running, so a drag in progress postpones the switch to animated
            // mode; later changes use the animated overload with 400.
            handler.postDelayed({
                if (!shouldAnimateCellChange) { // Not animated yet
                    if (!workoutPager.isFakeDragging) { // only if no fake drag is running
                        workoutPager.setCurrentItem(
                            it,
                            false
                        ) // Shift without animating
                        shouldAnimateCellChange = true
                    }
                } else { // Animated already
                    workoutPager.setCurrentItem(
                        it,
                        400
                    ) // shifts with animation
                }
            }, 100)
        }

        liveViewModel.workoutFinishLiveData.observe(viewLifecycleOwner) {
            onWorkoutFinish()
        }

        // observeForever is not bound to the view lifecycle, so every pause or resume change
        // reaches updateState as long as the view model emits.
        liveViewModel.chronometerPauseListener.observeForever {
            updateState()
        }
        // Emitted after requestDelayedPause from onPause unless onResume cancelled it first.
        liveViewModel.delayedPauseLiveData.observeForever {
            requestPause()
        }

        liveViewModel.startWorkoutLiveData.observe(viewLifecycleOwner) {
            if (it == true) {
                initChronometer()
            }
        }

        // translationY is absolute: true places the picker at -pickerHeight and false at
        // +pickerHeight, e.g. -1093 and 1093 px.
        liveViewModel.pickerMode.observe(viewLifecycleOwner) {
            if (it == true) {
                requireView().findViewById<AppCompatImageView>(R.id.ivListMenu)
                    .setImageResource(R.drawable.ic_fullscreen)
                exPickerContainer.animate().translationY(-pickerHeight.toFloat()).start()
            } else {
                requireView().findViewById<AppCompatImageView>(R.id.ivListMenu)
                    .setImageResource(R.drawable.ic_list_menu)
                exPickerContainer.animate().translationY(pickerHeight.toFloat()).start()
            }
        }

        // The workout is paused before the dialog so timers do not run while the user decides.
        liveViewModel.unfinishedExerciseLiveData.observe(viewLifecycleOwner) {
            requestPause()
            showUnfinishedExerciseDialog()
        }

        // One player per view; the lifecycle observer below releases it together with the
        // handler's pending posts.
        val workoutCompleteSound = MediaPlayer.create(requireContext(), R.raw.wo_end_beep)
        viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                handler.removeCallbacksAndMessages(null)
                workoutCompleteSound?.release()
            }
        })
        liveViewModel.countDownAboutToFinish.observe(viewLifecycleOwner) {
            if (it == true) workoutCompleteSound.start()
        }
        // AMRAP and EMOM timers share the same label and time views, so whichever emitted last
        // decides the label.
        liveViewModel.amrapTimerLiveData.observe(viewLifecycleOwner) {
            tvAmrap.text = getString(com.seltafen.fitness.ui.R.string.type_amrap).uppercase(Locale.getDefault())
            tvAmrapTime.text = it.toChronometerTimeString()

        }
        liveViewModel.emomTimerLiveData.observe(viewLifecycleOwner) {
            tvAmrap.text = getString(com.seltafen.fitness.ui.R.string.type_emom).uppercase(Locale.getDefault())
            tvAmrapTime.text = it.toChronometerTimeString()

        }

        // setUp runs only after all observers are attached so they receive its first emissions; a
        // null dayId is sent as "".
        workout?.let {
            liveViewModel.setUp(it, dayId ?: "")
        }

        // Shown last so it covers the screen; the chronometer waits for startWorkoutLiveData, not
        // for this call.
        startTimerDelayFragment()
    }

    fun startWorkout() {
        liveViewModel.startWorkout()
    }

    /**
     * Registers the helper with the lifecycle, seeds it with the day's duration in milliseconds
     * (e.g. 90 s gives 90000, and 0 when localCopy is null), then starts it. Each tick sends whole
     * elapsed seconds, (now - base) / 1000, to the view model.
     */
    private fun initChronometer() {
        addLifecycleObservers(chronometerHelper)
        val timeGoal: Int = WorkoutDayWiseRepository.localCopy?.dayWise?.duration ?: 0
        chronometerHelper.setInitialOffset(duration = timeGoal * 1000)
        chronometerHelper.startChronometer()
        requireView().findViewById<Chronometer>(R.id.chronometer)
            .setOnChronometerTickListener {
                val timeElapsed = (SystemClock.elapsedRealtime() - it.base) / 1000
                liveViewModel.updateDuration(timeElapsed.toInt())
            }
    }

    /**
     * Three cases: a visible log screen saves and jumps itself; a loggable cell pauses and opens
     * the log screen; anything else jumps straight to the next cell.
     */
    private fun moveNext() {
        val logFragment =
            childFragmentManager.findFragmentByTag(WeightRepLogFragment::class.java.name)
        if (logFragment != null && logFragment.isVisible) {
            (logFragment as WeightRepLogFragment).saveAndJump()
        } else if (liveViewModel.canLog()) {
            liveViewModel.requestPause()
            startLoggingFragment()
        } else {
            liveViewModel.jumpToNext()
        }
    }

    private fun movePrevious() {
        liveViewModel.jumpToPrevious()
    }

    /**
     * Rest cells show seconds and clear the click listener; exercise cells show weights only when
     * the primary weight is non-empty and keep the cell in the tag for showExerciseDetailListener.
     * Other cell types leave the previous text in place.
     */
    private fun setUpcomingCell(cell: Cell) {
        when (cell) {
            is RestCell -> {
                nextExercise.text = getString(com.seltafen.fitness.ui.R.string.rest)
                nextRepCount.text = cell.displayText()
                nextRepText.text = getString(R.string.sec)
                Visibility(
                    false, dotView, primaryNextWt, secondaryNextWt
                )
                nextExercise.setOnClickListener(null)
            }

            is ExerciseCell -> {
                nextExercise.setOnClickListener(showExerciseDetailListener)
                nextExercise.text = cell.exWrap()?.exDetail?.nameLocalized
                nextRepCount.text = cell.primaryText()
                val primaryNextWtStr = cell.primaryWt()
                val secondaryWtStr = cell.secondaryWt()
                if (primaryNextWtStr.isNotEmpty()) {
                    Visibility(
                        true, dotView, primaryNextWt, secondaryNextWt
                    )
                    primaryNextWt.text = primaryNextWtStr
                    secondaryNextWt.text = secondaryWtStr
                } else {
                    Visibility(
                        false, dotView, primaryNextWt, secondaryNextWt
                    )
                }
                // For duration cells the lowercased text has "per" replaced, so a secondary text
                // of "Per Side" would read "sec / side"; the other branch replaces only the
                // capitalised "Per".
                if (cell.isDuration()) {
                    nextRepText.text = "${getString(R.string.sec)} ${
                        cell.secondaryText(
                            false
                        ).lowercase(Locale.getDefault()).replace("per", "/")
                    }"
                } else {
                    nextRepText.text = cell.secondaryText().replace("Per", "/")
                }
                nextExercise.tag = cell
            }

            else -> {

            }
        }
    }


    /**
     * The pause is delayed, and onResume cancels it, so returning before it fires keeps the
     * workout running.
     */
    override fun onPause() {
        super.onPause()
        liveViewModel.requestDelayedPause()
    }

    override fun onResume() {
        super.onResume()
        initStatusAndNavigationBar()
        liveViewModel.cancelDelayedPause()
        // Reopens the paused overlay when the view model reports a paused state after coming back.
        if (liveViewModel.showPausedState()) {
            startPausedFragment()
        }
    }


    fun onResumeExercise() {
        requestResume()
        initStatusAndNavigationBar()
    }

    /**
     * The settings screen switched muting or showing the video: the exercise pages apply it again.
     */
    override fun setupFragmentAction(intent: Intent) {
        // Setting pauseListener to its own value re-notifies its observers, since LiveData
        // setValue dispatches even an unchanged value.
        liveViewModel.pauseListener.value = liveViewModel.pauseListener.value
    }

    fun onBackPressed() {
        // Back only pauses a running workout; when already paused it does nothing here.
        if (liveViewModel.pauseListener.value != true) {
            requestPause()
            startPausedFragment()
        }
    }

    private fun requestResume() {
        liveViewModel.requestResume()
    }

    private fun requestPause() {
        liveViewModel.requestPause()
    }


    @SuppressLint("SetTextI18n")
    private fun updateState() {
        // Paused shows the play icon, pauses the chronometer and detaches the helper from the
        // lifecycle; resumed does the reverse.
        if (liveViewModel.pauseListener.value == true) {
            // Pause
            requireView().findViewById<AppCompatImageView>(R.id.pause)?.loadImage(R.drawable.play)
            chronometerHelper.pauseChronometer()
            if (view != null)
                removeLifecycleObservers(chronometerHelper)
        } else {
            // Resume
            requireView().findViewById<AppCompatImageView>(R.id.pause)
                ?.loadImage(R.drawable.pause)
            chronometerHelper.startChronometer()
            if (view != null)
                addLifecycleObservers(chronometerHelper)
        }
    }


    private fun startSettingFragment() {
        val workoutSetting =
            WorkoutSettingFragment.newInstance(HomeDataUtils.WorkoutTypes.WORKOUT.value)
        childFragmentManager.beginTransaction()
            .replace(R.id.overlayContainer, workoutSetting, workoutSetting.fragmentTag())
            .addToBackStack(null).commit()
    }

    /**
     * Returns early while the log, paused, settings or summary screen is visible, so overlays are
     * not stacked or replaced.
     */
    private fun startPausedFragment() {
        val logFragment =
            childFragmentManager.findFragmentByTag(WeightRepLogFragment::class.java.name)
        val pausedFragment =
            childFragmentManager.findFragmentByTag(WorkoutPausedFragment::class.java.name)
        val settingFragment =
            childFragmentManager.findFragmentByTag(WorkoutSettingFragment::class.java.name)
        val summaryFragment =
            childFragmentManager.findFragmentByTag(WorkoutSummaryFragment::class.java.name)
        if ((logFragment?.isVisible == true || pausedFragment?.isVisible == true) || (settingFragment?.isVisible == true) || summaryFragment?.isVisible == true) {
            return
        }
        val workoutPause =
            WorkoutPausedFragment.newInstance(HomeDataUtils.WorkoutTypes.WORKOUT.value)
        childFragmentManager.beginTransaction()
            .replace(R.id.overlayContainer, workoutPause, workoutPause.fragmentTag())
            .addToBackStack(null).commit()
    }

    /**
     * Opens in its own container for the active index; moveNext finds it later by class name.
     */
    private fun startLoggingFragment() {
        val fragment = WeightRepLogFragment.instance(liveViewModel.activeIndex)
        childFragmentManager.beginTransaction()
            .replace(R.id.logging_container, fragment, fragment.fragmentTag())
            .addToBackStack(null).commit()
    }

    /**
     * Shows the timer overlay in the overlay container
     */
    private fun startTimerDelayFragment() {
        val fragment = TimerOverlayFragment.instance()
        childFragmentManager.beginTransaction()
            .replace(R.id.overlayContainer, fragment, fragment.fragmentTag())
            .addToBackStack(null).commit()
    }
    /**
     * The dialog cannot be cancelled: "yes" marks the exercise complete, "no" resumes and jumps
     * back to the unfinished exercise without animation.
     */
    private fun showUnfinishedExerciseDialog() {
        DialogPopup.setTitle(getString(com.seltafen.fitness.ui.R.string.completeExerciseAlertTitle))
            .setMessage(getString(com.seltafen.fitness.ui.R.string.completeExerciseAlertDescription))
            .setPositiveButtonText(getString(com.seltafen.fitness.ui.R.string.yes)) {
                liveViewModel.requestComplete()
            }.setNegativeButtonText(getString(com.seltafen.fitness.ui.R.string.no)) {
                requestResume()
                shouldAnimateCellChange = false // Next page change jumps without animation.
                liveViewModel.jumpToUnfinishedExercise()
            }.isCancellable(false)
            .show(childFragmentManager)
    }

    /**
     * Logs both analytics events, then opens the summary with the helper's completed seconds; with
     * no workout the summary is not shown.
     */
    private fun onWorkoutFinish() {
        HubSpotManager.logHubSpotEvent("client_logged_workout")
        AnalyticsUtils.logEvent(
            "screen_launched_wo_summary", hashMapOf(
                "workout_id" to AnalyticsUtils.workoutId, "plan_day" to AnalyticsUtils.planDayDiff.toString()
            )
        )

        workout?.let { workout ->
            WorkoutSummaryFragment.newInstance(
                workout,
                chronometerHelper.getCompletedTimeInSec().toInt(), HomeDataUtils.WorkoutTypes.WORKOUT.value
            ).apply {
                this@LiveWorkoutFragment.childFragmentManager.beginTransaction()
                    .replace(R.id.overlayContainer, this, this.fragmentTag()).addToBackStack(null)
                    .commit()
            }
        }

    }


    /**
     * Does nothing unless the tag holds an ExerciseCell with a remote path; otherwise it pauses
     * through requestPause(true) and shows the detail sheet on the parent fragment manager. Its
     * cancel and dismiss listeners only log.
     */
    private val showExerciseDetailListener = View.OnClickListener {
        (it?.tag as ExerciseCell?)?.exWrap()?.getRemotePath()?.let { path ->
            liveViewModel.requestPause(true)
            val fragment = ExerciseDetailSheetFragment.instance(path)
            fragment.show(
                parentFragmentManager, ExerciseDetailSheetFragment::class.java.simpleName
            )

            fragment.dialog?.apply {
                setOnCancelListener {
                    dump("setOnCancelListener")
                }
                setOnDismissListener {
                    dump("setOnDismissListener")
                }
            }
        }
    }

    /**
     * Cancels any delayed pause, clears this fragment's view model store and the repository's
     * static copies before the view goes away.
     */
    override fun onDestroyView() {
        liveViewModel.cancelDelayedPause()
        viewModelStore.clear()
        WorkoutDayWiseRepository.localCopy = null
        WorkoutDayWiseRepository.localExerciseInfoCopy = null
        super.onDestroyView()
    }

    companion object {
        /**
         * The keys must match those read in viewInitialization.
         */
        fun newInstance(workout: Workout, dayId: String?) =
            LiveWorkoutFragment().apply {
                arguments = bundleOf("workoutData" to workout, "dayId" to dayId)
            }
    }

    /**
     * Color resources for this screen's navigation and status bars.
     */
    override fun navigationBarColor(): Int {
        return com.seltafen.fitness.ui.R.color.live_workout_ex_header_bg
    }

    override fun statusBarColor(): Int {
        return com.seltafen.fitness.ui.R.color.live_workout_bg
    }


}
