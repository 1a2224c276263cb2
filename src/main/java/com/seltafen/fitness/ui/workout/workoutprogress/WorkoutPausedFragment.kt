/*
 * Pause screen for a running workout, cardio session or single video, set up from the
 * "WorkoutType" argument that newInstance stores. viewInitialization picks a view model scoped to
 * the parent fragment, so actions here reach the same state the live screen uses. It then sets the
 * labels, tints the resume button and routes four button taps through onClick. Resume pops the
 * back stack and tells the parent to continue; the finish paths stop Google Fit recording and
 * either flag completion, save for later, or purge after a confirm dialog. onClick relies on
 * viewInitialization having assigned liveViewModel first.
 */
package com.seltafen.fitness.ui.workout.workoutprogress

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.HomeDataUtils
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.fitness.ui.popup.DialogPopup
import com.seltafen.fitness.ui.workout.BaseWorkoutViewModel
import com.seltafen.fitness.ui.workout.LiveCardioFragment
import com.seltafen.fitness.ui.workout.LiveCardioViewModel
import com.seltafen.fitness.ui.workout.LiveWorkoutFragment
import com.seltafen.fitness.ui.workout.LiveWorkoutViewModel
import com.seltafen.fitness.ui.workout.SingleVideoFragment
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.prefs.AppPreference
import org.koin.android.ext.android.inject

class WorkoutPausedFragment: BaseFragment<LiveWorkoutViewModel>(), FragmentNavigation, View.OnClickListener{
    /**
     * Injected through Koin and exposed to the base class as viewModel; the button actions use
     * liveViewModel instead.
     */
    private val liveWorkoutViewModel by inject<LiveWorkoutViewModel>()

    override val viewModel: LiveWorkoutViewModel get() {
        return liveWorkoutViewModel
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_workout_paused
    }

    val appPreference: AppPreference by inject()

    /**
     * Assigned only when arguments exist, so building the fragment through newInstance is a
     * precondition for every click except resume.
     */
    lateinit var liveViewModel: BaseWorkoutViewModel
    companion object{
        /**
         * Stores the type under the same "WorkoutType" key that viewInitialization reads back.
         */
        fun newInstance(type: String): WorkoutPausedFragment{
            val fragment = WorkoutPausedFragment()
            fragment.arguments = Bundle().apply {
                putString("WorkoutType", type)
            }
            return fragment
        }
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        changeBackground(requireView().findViewById<AppCompatTextView>(R.id.btnResume),
                requireView().findViewById<AppCompatTextView>(R.id.btnMarkComplete),
                requireView().findViewById<AppCompatTextView>(R.id.btnQuitWorkout),
                requireView().findViewById<AppCompatTextView>(R.id.tvSaveAndQuit))
        arguments?.let {

            // Only an exact match with the WORKOUT value gives LiveWorkoutViewModel; any other
            // type, null included, gets LiveCardioViewModel. Going through the parent fragment's
            // provider returns the instance the parent already holds rather than a fresh one.
            liveViewModel = if(it.getString("WorkoutType") == HomeDataUtils.WorkoutTypes.WORKOUT.value)
                ViewModelProviders.of(requireParentFragment(),
                        LiveWorkoutViewModel.PrefViewModelFactory(requireActivity().application, appPreference)).get(
                        LiveWorkoutViewModel::class.java)
            else
                ViewModelProviders.of(requireParentFragment(),
                        LiveCardioViewModel.PrefViewModelFactory(requireActivity().application, appPreference)).get(
                        LiveCardioViewModel::class.java)

            requireView().findViewById<AppCompatTextView>(R.id.btnQuitWorkout).setOnClickListener(this)
            requireView().findViewById<AppCompatTextView>(R.id.btnMarkComplete).setOnClickListener(this)
            requireView().findViewById<AppCompatTextView>(R.id.tvSaveAndQuit).setOnClickListener(this)
            requireView().findViewById<AppCompatTextView>(R.id.btnResume).setOnClickListener(this)
            // The type must equal the WORKOUT or CARDIO value; with any other value the three text
            // fields stay unassigned, and reading them below throws.
            if(it.getString("WorkoutType") == HomeDataUtils.WorkoutTypes.WORKOUT.value){
                resumeText = getString(com.seltafen.fitness.ui.R.string.resume)
                quitText = getString(com.seltafen.fitness.ui.R.string.quit)
                pausedText = getString(com.seltafen.fitness.ui.R.string.session) + " " + getString(com.seltafen.fitness.ui.R.string.paused)
            }else if(it.getString("WorkoutType") == HomeDataUtils.WorkoutTypes.CARDIO.value) {
                resumeText = getString(com.seltafen.fitness.ui.R.string.resume)
                quitText = getString(com.seltafen.fitness.ui.R.string.quit)
                pausedText = getString(com.seltafen.fitness.ui.R.string.cardio) + " " + getString(com.seltafen.fitness.ui.R.string.paused)
            }
            requireView().findViewById<AppCompatTextView>(R.id.btnQuitWorkout).text = quitText
            requireView().findViewById<AppCompatTextView>(R.id.btnResume).text = resumeText
            requireView().findViewById<AppCompatTextView>(R.id.tvPausedText).text = pausedText
        }
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.btnQuitWorkout -> {
                showPopup()
            }
            R.id.btnMarkComplete -> {
                // Finish is flagged on workoutFinishLiveData before markComplete runs, and this
                // branch does not pop the back stack itself.
                GoogleFitApi.stopWorkoutRecording(requireActivity())
                liveViewModel.workoutFinishLiveData.value=true
                liveViewModel.markComplete()
            }
            R.id.tvSaveAndQuit -> {
                // completeLater runs before finishWorkout pops the screen.
                liveViewModel.completeLater()
                finishWorkout()
            }
            R.id.btnResume -> {
                onWorkoutResume()
            }
        }
    }


    /**
     * Set in viewInitialization from string resources, then written straight into the views.
     */
    lateinit var resumeText : String
    lateinit var quitText : String
    lateinit var pausedText : String

    /**
     * Does nothing when the fragment is detached, so in that case recording is not stopped either.
     * It pops the activity's back stack, not the parent's.
     */
    private fun finishWorkout() {
        activity?.let {
            GoogleFitApi.stopWorkoutRecording(it)
            it.supportFragmentManager.popBackStack()
        }
    }

    /**
     * Shows a popup to quit (or not) the workout
     */
    private fun showPopup(){
        // "Yes" purges the day-wise data and then finishes; "no" and cancelling leave the pause
        // screen open.
        DialogPopup.setTitle(getString(com.seltafen.fitness.ui.R.string.quitWorkoutTitle))
                .setMessage(getString(com.seltafen.fitness.ui.R.string.quitWorkoutMessage))
                .setPositiveButtonText(getString(com.seltafen.fitness.ui.R.string.yes), onClick = {
                    liveViewModel.purgeDayWise()
                    finishWorkout()
                })
                .isCancellable(true)
                .setNegativeButtonText(getString(com.seltafen.fitness.ui.R.string.no), onClick = {})
                .show(parentFragmentManager)
    }

    /**
     * Expects at least four views: the first gets the highlighted background, the other three the
     * normal one. mutate keeps the tint from changing other users of the same drawable. A stored
     * accent of "FF8800" or "#FF8800" both become "#FF8800" before parsing, and a malformed value
     * makes parseColor throw. Without an activity, the first view gets the untinted resource.
     */
    private fun changeBackground(vararg view: View){
        activity?.let {
            var color = ContextCompat.getDrawable(it,R.drawable.background_btn_high)?.mutate()
            TrainerRepository.getTrainer()?.getAffirmAccent()?.let { it ->
                val tint = Color.parseColor("#${it.replace("#", "")}")
                color?.setTint(tint)
            }
            view[0].setBackground(color)
        } ?: kotlin.run {
            view[0].setBackgroundResource(R.drawable.background_btn_high)
        }
        view[1].setBackgroundResource(R.drawable.background_btn_normal)
        view[2].setBackgroundResource(R.drawable.background_btn_normal)
        view[3].setBackgroundResource(R.drawable.background_btn_normal)
    }

    /**
     * Both bars are black while paused.
     */
    override fun statusBarColor(): Int {
        return R.color.black
    }

    override fun navigationBarColor(): Int {
        return R.color.black
    }

    private fun onWorkoutResume(){
        // Pops the parent's stack first, then signals whichever parent type matches; a cast to a
        // type that does not match gives null, so that call is skipped.
        parentFragmentManager.popBackStack()
        (parentFragment as? LiveWorkoutFragment)?.onResumeExercise()
        (parentFragment as? LiveCardioFragment)?.onResumeExercise()
        (parentFragment as? SingleVideoFragment)?.requestResume()
    }
}
