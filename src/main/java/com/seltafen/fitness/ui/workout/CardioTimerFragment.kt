/*
 * Shows the countdown text and circular progress for one cardio position inside a parent fragment.
 * It takes a LiveCardioViewModel scoped to the parent fragment and watches its timer, pause and
 * start live data. Timer text is written only while the view model's active index equals this
 * fragment's position. A start event sets up the views from the active cell and starts the
 * progress animation, and the pause state then pauses or resumes that animation.
 */
package com.seltafen.fitness.ui.workout

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.seltafen.fitness.R
import com.seltafen.fitness.support.extension.toChronometerTimeString
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.CircleProgressbar
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.repository.core.WorkoutDayWiseRepository
import com.seltafen.repository.data.duration
import com.seltafen.repository.prefs.AppPreference
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class CardioTimerFragment : BaseFragment<LiveCardioViewModel>() {

    override val viewModel: LiveCardioViewModel by sharedViewModel()

    companion object {
        private const val KEY_POSITION = "key_position"
        // The position is stored in the arguments bundle and read back in viewInitialization to
        // decide whether this page shows the timer.
        fun instance(position: Int) =
            CardioTimerFragment().apply {
                arguments = Bundle().apply {
                    putInt(KEY_POSITION, position)
                }
            }
    }

    val appPreference: AppPreference by inject()

    lateinit var liveViewModel: LiveCardioViewModel


    override fun viewInitialization(view: View) {
        super.viewInitialization(view)

        // Scoping to the parent fragment lets sibling timer pages share one view model instance,
        // built through the factory with the application and preference.
        liveViewModel = ViewModelProviders.of(
            requireParentFragment(), LiveCardioViewModel.PrefViewModelFactory(
                requireActivity().application, appPreference
            )
        )[LiveCardioViewModel::class.java]

        // With no position argument, no observers or pause click handler are set up.
        val position = arguments?.getInt(KEY_POSITION) ?: return

        liveViewModel.cardioTimerLiveData.observe(viewLifecycleOwner, Observer {
            // Every page observes the same timer, so only the page whose position matches the
            // active index writes its text.
            if (liveViewModel.activeIndex == position) {
                requireView().findViewById<AppCompatTextView>(R.id.tvTimer).text =
                    it.toChronometerTimeString()
            }
        })

        liveViewModel.pauseListener.observe(viewLifecycleOwner, Observer {
            updateState()
        })

        liveViewModel.startWorkoutLiveData.observe(viewLifecycleOwner, Observer {
            if (it == true) {
                liveViewModel.activeCell?.let { it1 -> initViews(it1) }
            }
        })

        requireView().findViewById<AppCompatImageView>(R.id.liisPause).setOnClickListener {
            // The click does nothing while already paused, and the parent switches to its paused
            // fragment before the pause is requested.
            if (liveViewModel.pauseListener.value != true) {
                (parentFragment as? LiveCardioFragment)?.startPausedFragment()
                liveViewModel.requestPause()
            }
        }
    }

    private fun initViews(exerciseCell: CardioCell) {

        val workout = exerciseCell.cardioWorkout

        // Without a cardio workout, the name and rotation views are hidden and the arc starts from
        // the time left after the completed amount.
        if (workout == null) {
            Visibility(
                false,
                requireView().findViewById<AppCompatTextView>(R.id.exerciseName),
                requireView().findViewById<AppCompatTextView>(R.id.tvRotationText),
                requireView().findViewById<AppCompatTextView>(R.id.tvRotationSuffix)
            )

            Visibility(true, requireView().findViewById<AppCompatImageView>(R.id.liisPause))

            val completed = WorkoutDayWiseRepository.localCopy?.dayWise?.completed ?: 0
            val duration = exerciseCell.workout.duration ?: 0
            // For example, a duration of 600 with 200 completed gives 400, so
            // startProgressAnimation gets 400 and 600.
            val duraVal = duration - completed

            startProgressAnimation(
                duraVal,
                exerciseCell.workout.duration ?: 0
            )
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.exerciseName).text =
                exerciseCell.title(requireContext())
            Visibility(
                exerciseCell.type == CardioHIITType.HIGH_INTENSITY.value || exerciseCell.type == CardioHIITType.STEADY_STATE.value,
                requireView().findViewById<AppCompatTextView>(R.id.tvRotationText),
                requireView().findViewById<AppCompatTextView>(R.id.tvRotationSuffix)
            )
            // rotationCount is zero-based, so a count of 0 with 3 rounds shows "1 / 3".
            requireView().findViewById<AppCompatTextView>(R.id.tvRotationSuffix).text =
                "${exerciseCell.rotationCount + 1} / ${exerciseCell.workout.rounds}"

            // Equal remaining and total durations give a progress argument of 0, starting from an
            // empty arc.
            startProgressAnimation(workout.duration(), workout.duration())
        }
    }

    private fun startProgressAnimation(duration: Int, totalDuration: Int) {
        // Any earlier animation is cancelled before the new one starts.
        requireView().findViewById<CircleProgressbar>(R.id.progress).cancelAnimation()
        requireView().findViewById<CircleProgressbar>(R.id.progress).setProgressWithAnimation(
            (1.0f - duration.toFloat() / totalDuration) * requireView().findViewById<CircleProgressbar>(
                R.id.progress
            ).maxProgress,
            duration * 1000
        )
    }

    private fun updateState() {
        // A null or false pause value counts as not paused and resumes the animation.
        if (liveViewModel.pauseListener.value == true) {
            requireView().findViewById<CircleProgressbar>(R.id.progress)?.pauseAnimation()
        } else {
            requireView().findViewById<CircleProgressbar>(R.id.progress)?.resumeAnimation()
        }
    }

    override fun getLayoutRes() = R.layout.fragment_cardio_timer
    override fun navigationBarColor(): Int {
        return R.color.black
    }

    override fun statusBarColor(): Int {
        return R.color.black
    }


}
