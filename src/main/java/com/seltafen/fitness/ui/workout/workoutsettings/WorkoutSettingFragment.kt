/*
 * Shows a settings panel for a live workout or cardio session, chosen by the "WorkoutType"
 * argument that newInstance stores. onViewCreated first binds liveViewModel to the parent
 * fragment's view model of the matching kind. It then shows or hides the switches, seeds them from
 * that view model and attaches listeners, and each of these steps reads liveViewModel. Switch
 * changes write straight back to the view model, and the mute and show-video changes are also
 * forwarded as Intents to a ChildFragmentListener. Closing the panel pops the back stack and asks
 * the parent to resume.
 */
package com.seltafen.fitness.ui.workout.workoutsettings

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProviders
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.HomeDataUtils
import com.seltafen.fitness.modules.workout.utils.CardioType
import com.seltafen.fitness.support.extension.toggleVisibility
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.core.ChildFragmentListener
import com.seltafen.fitness.ui.workout.BaseWorkoutViewModel
import com.seltafen.fitness.ui.workout.LiveCardioFragment
import com.seltafen.fitness.ui.workout.LiveCardioViewModel
import com.seltafen.fitness.ui.workout.LiveWorkoutFragment
import com.seltafen.fitness.ui.workout.LiveWorkoutViewModel
import com.seltafen.fitness.ui.workout.SingleVideoFragment
import com.seltafen.repository.prefs.AppPreference
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class WorkoutSettingFragment : BaseFragment<LiveWorkoutViewModel>() {
    /**
     * Activity-scoped shared instance; the settings switches read and write liveViewModel instead.
     */
    override val viewModel: LiveWorkoutViewModel by sharedViewModel()
    companion object {
        fun newInstance(type: String): WorkoutSettingFragment {
            return WorkoutSettingFragment().apply {
                arguments = Bundle().apply {
                    putString("WorkoutType", type)
                }
            }
        }
    }
    val appPreference: AppPreference by inject()
    /**
     * Assigned in onViewCreated before any helper reads it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var liveViewModel: BaseWorkoutViewModel

    override fun getLayoutRes() = R.layout.fragment_workout_setting
    override fun navigationBarColor() = R.color.black
    override fun statusBarColor() = R.color.black

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments nothing is bound, so the switches keep their layout defaults and have
        // no listeners.
        arguments?.let {
            if (it.getString("WorkoutType") == HomeDataUtils.WorkoutTypes.WORKOUT.value) {
                // The parent fragment is the ViewModelStore owner, so if the parent already holds
                // a LiveWorkoutViewModel that instance is returned, and settings changed here
                // reach the running session.
                liveViewModel = requireParentFragment().run {
                    ViewModelProviders.of(this, LiveWorkoutViewModel.PrefViewModelFactory(this@WorkoutSettingFragment.requireActivity().application, appPreference)).get(LiveWorkoutViewModel::class.java)
                }
                view.findViewById<AppCompatTextView>(R.id.tvSettingsText).text =
                    getString(com.seltafen.fitness.ui.R.string.session) + " " + getString(com.seltafen.fitness.ui.R.string.settings)
            } else {
                // Any type other than WORKOUT, including a missing one, takes the cardio branch.
                liveViewModel = requireParentFragment().run {
                    ViewModelProviders.of(this, LiveCardioViewModel.PrefViewModelFactory(this@WorkoutSettingFragment.requireActivity().application, appPreference)).get(LiveCardioViewModel::class.java)
                }
                view.findViewById<AppCompatTextView>(R.id.tvSettingsText).text =
                    getString(com.seltafen.fitness.ui.R.string.cardio) + " " + getString(com.seltafen.fitness.ui.R.string.settings)
            }
            toggleVideoButtonsVisibility()
            setSwitchDefaultValues()
            setupListeners()
        }
    }

    private fun toggleVideoButtonsVisibility() {
        val isWorkout = requireArguments().getString("WorkoutType") == HomeDataUtils.WorkoutTypes.WORKOUT.value
        val isCardio = requireArguments().getString("WorkoutType") == HomeDataUtils.WorkoutTypes.CARDIO.value
        // The cast only runs when isWorkout is true, because && stops early; in the cardio branch
        // liveViewModel is a LiveCardioViewModel and the cast would throw.
        requireView().findViewById<SwitchCompat>(R.id.switchMuteVideo).toggleVisibility(isWorkout && !(liveViewModel as LiveWorkoutViewModel).isAudioDisabled(), View.GONE)
        requireView().findViewById<SwitchCompat>(R.id.switchShowVideo).toggleVisibility(isWorkout, View.GONE)
        requireView().findViewById<SwitchCompat>(R.id.switchLog).toggleVisibility(isWorkout && liveViewModel.isLoggableWorkout(), View.GONE)

        // Speech assistance and ding apply to non-single-video workouts and HIIT cardio
        val showExtraService = (isWorkout && liveViewModel.workout?.isSingleVideo != true) ||
                (isCardio && liveViewModel.workout?.subType == CardioType.HIIT.value)
        // With a null workout, isSingleVideo != true is true, so a WORKOUT session still shows
        // both switches, while a cardio session hides them because null never equals the HIIT
        // value.
        requireView().findViewById<SwitchCompat>(R.id.switchSpeechAssistance).toggleVisibility(showExtraService, View.GONE)
        requireView().findViewById<SwitchCompat>(R.id.switchExerciseDing).toggleVisibility(showExtraService, View.GONE)
    }

    /**
     * Must run before setupListeners, so that setting isChecked here does not fire listeners that
     * write back or send Intents.
     */
    private fun setSwitchDefaultValues() {
        requireView().run {
            findViewById<SwitchCompat>(R.id.switchAutoJump).isChecked = liveViewModel.autoScrollEnabled
            findViewById<SwitchCompat>(R.id.switchMuteVideo).isChecked = liveViewModel.videoMute
            findViewById<SwitchCompat>(R.id.switchShowVideo).isChecked = liveViewModel.showVideo
            findViewById<SwitchCompat>(R.id.switchLog).isChecked = liveViewModel.logRepWeight
            findViewById<SwitchCompat>(R.id.switchSpeechAssistance).isChecked = liveViewModel.speechAssistance
            findViewById<SwitchCompat>(R.id.switchExerciseDing).isChecked = liveViewModel.exerciseDing
        }
    }

    private fun setupListeners() {
        // Looked up by the LiveWorkoutFragment class name in the activity's fragment manager. If
        // no match is found or it is not a ChildFragmentListener, this is null, and the mute and
        // show-video toggles then only update the view model.
        childFragmentListener = requireActivity().supportFragmentManager.findFragmentByTag(LiveWorkoutFragment::class.java.name) as? ChildFragmentListener
        requireView().run {
            findViewById<SwitchCompat>(R.id.switchAutoJump).setOnCheckedChangeListener { _, checked -> liveViewModel.autoScrollEnabled = checked }
            findViewById<SwitchCompat>(R.id.switchMuteVideo).setOnCheckedChangeListener { _, isMuted ->
                liveViewModel.videoMute = isMuted
                childFragmentListener?.setupFragmentAction(Intent("action_switch_mute_video").putExtra("videoMute", isMuted))
            }
            findViewById<SwitchCompat>(R.id.switchShowVideo).setOnCheckedChangeListener { _, isShown ->
                liveViewModel.showVideo = isShown
                childFragmentListener?.setupFragmentAction(Intent("action_switch_show_video").putExtra("showVideo", isShown))
            }
            // Log, speech and ding changes are stored on the view model only, with no Intent sent.
            findViewById<SwitchCompat>(R.id.switchLog).setOnCheckedChangeListener { _, checked -> liveViewModel.logRepWeight = checked }
            findViewById<SwitchCompat>(R.id.switchSpeechAssistance).setOnCheckedChangeListener { _, checked -> liveViewModel.speechAssistance = checked }
            findViewById<SwitchCompat>(R.id.switchExerciseDing).setOnCheckedChangeListener { _, checked -> liveViewModel.exerciseDing = checked }
            // The close icon is the only exit shown here that notifies the parent to resume.
            findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener { onWorkoutResume() }
        }
    }

    private fun onWorkoutResume() {
        // popBackStack is asynchronous, so the resume calls below run before the pop takes effect.
        // Only a parent of one of the three listed types is notified.
        parentFragmentManager.popBackStack()
        (parentFragment as? LiveWorkoutFragment)?.onResumeExercise()
        (parentFragment as? LiveCardioFragment)?.onResumeExercise()
        (parentFragment as? SingleVideoFragment)?.requestResume()
    }
}
