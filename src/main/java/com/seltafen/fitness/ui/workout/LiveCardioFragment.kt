/*
 * Runs the live cardio workout screen. It passes the workout and day id from its arguments to a
 * view model built here, then mirrors that view model's LiveData into the pager, the progress bar,
 * the upcoming-exercise panel and the chronometer. Pause, edit, next, back and the host's own
 * pause and resume all go through the view model, and its pause state then stops or restarts the
 * chronometer and swaps the pause icon. The countdown, pause, settings and summary overlays all
 * replace one another in the same child container, and each is added to the back stack.
 */
package com.seltafen.fitness.ui.workout

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.HomeDataUtils
import com.seltafen.fitness.modules.workout.utils.CardioType
import com.seltafen.fitness.modules.workout.viewmodel.WorkoutDetailViewModel
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.extension.setAnimatedProgress
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.setCurrentItem
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.helper.ChronometerHelper
import com.seltafen.fitness.ui.workout.workoutprogress.WorkoutPausedFragment
import com.seltafen.fitness.ui.workout.workoutsettings.WorkoutSettingFragment
import com.seltafen.fitness.ui.workout.workoutsummary.WorkoutSummaryFragment
import com.seltafen.repository.core.WorkoutDayWiseRepository
import com.seltafen.repository.data.Workout
import com.seltafen.repository.data.duration
import com.seltafen.repository.hubspot.HubSpotManager
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.util.AnalyticsUtils
import com.seltafen.repository.util.ConfigUtils

import kotlinx.android.synthetic.main.fragment_live_cardio.*

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class LiveCardioFragment : BaseFragment<LiveCardioViewModel>() {

    override val viewModel: LiveCardioViewModel by inject()

    val workoutDetailViewModel by sharedViewModel<WorkoutDetailViewModel>()

    private lateinit var adapter: CardioPagerAdapter
    /**
     * Starts at construction time, so next-button taps within 700 ms of the fragment being created
     * are ignored as well.
     */
    private var lastClickTime = System.currentTimeMillis()
    /**
     * Lazy, so the chronometer view is first read when the helper is first used, and that happens
     * only after the view exists.
     */
    private val chronometerHelper by lazy {
        ChronometerHelper(chronometer)
    }

    private var workout: Workout? = null

    val appPreference by inject<AppPreference>()

    /**
     * This instance, built with the preference factory, is the one every observer and user action
     * below uses.
     */
    lateinit var liveViewModel: LiveCardioViewModel

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        liveViewModel = ViewModelProviders.of(
            this,
            LiveCardioViewModel.PrefViewModelFactory(
                requireActivity().application, appPreference
            )
        ).get(LiveCardioViewModel::class.java)
        // Everything below that wires observers runs only when arguments are present, and
        // newInstance always supplies them.
        arguments?.let {
            val dayId = it.getString("dayId", "")
            workout = it.getParcelable("workoutData")
            val cells = mutableListOf<Cell>()
            adapter = CardioPagerAdapter(cells, this)
            workoutPager.adapter = adapter
            workoutPager.isUserInputEnabled = false
            workout?.let {
                liveViewModel.setUp(it, dayId)
            }
            liveViewModel.dayMediatorLiveData.observe(viewLifecycleOwner, Observer { })

            liveViewModel.dayWiseLiveData.observe(viewLifecycleOwner, Observer {
                // LISS workouts hide the next-exercise panel, the pause button and the edit button
                // on every day-wise update.
                if (liveViewModel.workout?.subType == CardioType.LISS.value)
                    Visibility(
                        false,
                        nextExerciseBtn,
                        nextExerciseDurationSuffix,
                        nextExerciseDuration,
                        nextExercise,
                        nextExerciseViewLine,
                        nextExerciseView,
                        pause,
                        ivEdit
                    )

            })

            liveViewModel.stateCellsLiveData.observe(viewLifecycleOwner, Observer { cells ->
                cells?.let {
                    adapter.update(cells)
                }
            })

            liveViewModel.upcomingCellLiveData.observe(viewLifecycleOwner, Observer { pair ->
                Visibility(
                    pair != null, nextExerciseDuration, nextExerciseDurationSuffix
                )

                // A null pair means nothing is upcoming, so the duration views are hidden and the
                // title shows the completed text.
                pair?.let {
                    // The pair is cast to CardioCell, so it has to be a CardioCell or this throws.
                    setUpcomingCell(pair as CardioCell)
                } ?: run {
                    nextExercise.text = this.getString(com.seltafen.fitness.ui.R.string.completed)
                }
            })

            val handler = Handler()

            var firstIndexCall = true

            // An index is used only when the adapter has items and the index is not greater than
            // the item count.
            liveViewModel.activeIndexLiveData.observe(viewLifecycleOwner, Observer { index ->
                index?.takeIf { it <= adapter.itemCount }?.takeIf { adapter.itemCount != 0 }
                    ?.let {
                        // Integer division: index 3 of 8 items gives 300 / 8 = 37, and index 8 of
                        // 8 gives 100.
                        val p = (index * 100) / adapter.itemCount
                        totalProgress.setAnimatedProgress(p)
                        // The page change waits 100 ms. The first change jumps without animation
                        // so a resumed session opens on its current item, and later changes use
                        // the 400L overload.
                        handler.postDelayed({
                            if (firstIndexCall) {
                                workoutPager.setCurrentItem(it, false)
                                firstIndexCall = false
                            } else workoutPager.setCurrentItem(it, 400L)
                        }, 100)
                    }
            })

            liveViewModel.workoutFinishLiveData.observe(viewLifecycleOwner, Observer {
                onWorkoutFinish()
            })

            // Registered with observeForever instead of the view lifecycle owner. True pauses the
            // chronometer and false restarts it.
            liveViewModel.pauseListener.observeForever {
                if (it) paused() else resumed()
            }

            // Set off by requestDelayedPause in onPause. If onResume does not cancel it first, it
            // turns into a real pause.
            liveViewModel.delayedPauseLiveData.observeForever {
                requestPause()
            }

            liveViewModel.startWorkoutLiveData.observe(viewLifecycleOwner) {
                // The chronometer starts only when this emits true, not when the view is created.
                if (it == true) initChronometer()
            }
        }

        pause.setOnClickListener {
            requestPause()
            startPausedFragment()
        }

        ivEdit.setOnClickListener {
            requestPause()
            startSettingFragment()
        }

        nextExerciseBtn.setOnClickListener {
            if ((System.currentTimeMillis() - lastClickTime) < 700) return@setOnClickListener
            lastClickTime = System.currentTimeMillis()
            moveNext()
        }

        // The background gradient uses the same cardio colours that are given to the countdown
        // overlay.
        constraintLayout.background =
            ViewUtils.getGradientDrawable(ConfigUtils.getCardioColors(), GradientDrawable.Orientation.TR_BL)

        // The countdown overlay is shown on every view creation, before the view model signals
        // that the workout has started.
        startTimerDelayFragment()
    }

    fun startCardio() {
        liveViewModel.startCardio()
    }

    private fun initChronometer() {
        addLifecycleObservers(chronometerHelper)
        // Falls back to 0 when the repository has no local copy, for example after onDestroyView
        // has cleared it.
        val currentReps = WorkoutDayWiseRepository.localCopy?.dayWise?.duration ?: 0
        // stored duration is in seconds, the offset in milliseconds
        chronometerHelper.setInitialOffset(currentReps * 1000)
        chronometerHelper.startChronometer()
        chronometer.setOnChronometerTickListener {
            val completed =
                ((SystemClock.elapsedRealtime() - it.base) / 1000).toInt()
            liveViewModel.updateDuration(completed)

            // Only LISS workouts count completion by elapsed time. Other workouts report duration
            // alone.
            if (liveViewModel.workout?.subType == CardioType.LISS.value)
                liveViewModel.updateCompleted(completed)
        }
    }

    private fun moveNext() {
        liveViewModel.moveToNext()
    }

    private fun setUpcomingCell(
        cell: CardioCell
    ) {
        nextExercise.text = cell.title(requireContext())
        nextExerciseDuration.text = "${cell.cardioWorkout?.duration()}"
        nextExerciseDurationSuffix.text = "${getString(R.string.sec)}"
    }

    override fun onPause() {
        super.onPause()
        // The pause is delayed, so a short trip out of the screen that returns to onResume cancels
        // it before it takes effect.
        liveViewModel.requestDelayedPause()
    }

    override fun onResume() {
        super.onResume()
        initStatusAndNavigationBar()
        liveViewModel.cancelDelayedPause()
        // If the workout was already paused while the screen was away, the pause overlay is shown
        // again.
        if (liveViewModel.pauseListener.value == true) {
            startPausedFragment()
        }
    }

    private fun paused() {
        pause?.run {
            loadImage(R.drawable.play)
        }
        chronometerHelper.pauseChronometer()
        // The helper is removed as a lifecycle observer while paused, so lifecycle events reach it
        // only while the workout runs.
        removeLifecycleObservers(chronometerHelper)
    }

    private fun resumed() {
        pause?.run {
            loadImage(R.drawable.pause)
        }
        chronometerHelper.startChronometer()
        // The observer is added again only after the chronometer restarts, which reverses the
        // order used in paused.
        addLifecycleObservers(chronometerHelper)
    }

    fun onResumeExercise() {
        requestResume()
        initStatusAndNavigationBar()
    }

    fun requestResume() {
        liveViewModel.requestResume()
    }

    fun requestPause() {
        liveViewModel.requestPause()
    }

    /**
     * Back on a running workout pauses it and opens the pause overlay. When it is already paused,
     * back does nothing here.
     */
    fun onBackPressed() {
        val isPause = liveViewModel.pauseListener.value ?: false
        if (!isPause) {
            requestPause()
            startPausedFragment()
        }
    }

    private fun onWorkoutFinish() {
        HubSpotManager.logHubSpotEvent("client_logged_workout")
        AnalyticsUtils.logEvent(
            "screen_launched_wo_summary",
            hashMapOf(
                "workout_id" to AnalyticsUtils.workoutId,
                "plan_day" to AnalyticsUtils.planDayDiff.toString()
            )
        )
        // Pausing first stops the chronometer before its completed seconds are read for the
        // summary.
        requestPause()

        // Without the workout argument no summary is shown, although the events are still logged
        // and the pause still applies.
        workout?.let { workout ->
            val summaryFragment = WorkoutSummaryFragment.newInstance(
                workout, chronometerHelper.getCompletedTimeInSec().toInt(),
                HomeDataUtils.WorkoutTypes.CARDIO.value
            )
            val fragmentTransaction = childFragmentManager.beginTransaction()
            fragmentTransaction.replace(
                R.id.overlayContainer,
                summaryFragment, summaryFragment.fragmentTag()
            )
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commit()
        }
    }

    private fun startSettingFragment() {
        val fragment = WorkoutSettingFragment.newInstance(HomeDataUtils.WorkoutTypes.CARDIO.value)
        val fragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.overlayContainer, fragment, fragment.fragmentTag())
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    fun startPausedFragment() {
        val pauseFrag = childFragmentManager.findFragmentByTag(WorkoutPausedFragment::class.java.name)
        val settingFrag = childFragmentManager.findFragmentByTag(WorkoutSettingFragment::class.java.name)
        val summaryFrag =
            childFragmentManager.findFragmentByTag(WorkoutSummaryFragment::class.java.name)
        // Overlays are found by their class-name tags. If any pause, setting or summary overlay is
        // visible, no second pause overlay is stacked on top.
        if ((pauseFrag != null && pauseFrag.isVisible) || (settingFrag != null && settingFrag.isVisible) || (summaryFrag != null && summaryFrag.isVisible)) return

        val fragment =
            WorkoutPausedFragment.newInstance(HomeDataUtils.WorkoutTypes.CARDIO.value)
        val fragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.overlayContainer, fragment, fragment.fragmentTag())
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    /**
     * Every overlay replaces whatever is in overlayContainer and goes onto the back stack, so back
     * pops the overlay first.
     */
    fun startTimerDelayFragment() {
        val fragment =
            TimerOverlayFragment.instance(ConfigUtils.getCardioColors())
        val fragmentTransaction = childFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.overlayContainer, fragment, fragment.fragmentTag())
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_live_cardio
    }

    override fun onDestroyView() {
        // Cancelling here stops a delayed pause requested in onPause from firing once the view is
        // gone.
        liveViewModel.cancelDelayedPause()
        viewModelStore.clear()
        // Clearing the shared local copy means a later session seeds its chronometer from 0 unless
        // the copy is filled again.
        WorkoutDayWiseRepository.localCopy = null
        super.onDestroyView()
    }

    companion object {
        /**
         * A null dayId is stored as is, and viewInitialization then reads it as an empty string.
         */
        fun newInstance(workout: Workout, dayId: String?): LiveCardioFragment {
            val fragment = LiveCardioFragment()
            val bundle = Bundle()
            bundle.putParcelable("workoutData", workout)
            bundle.putString("dayId", dayId)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun navigationBarColor() = R.color.black

    override fun statusBarColor() = R.color.black
}
