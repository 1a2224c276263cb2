/*
 * Bottom sheet that reuses the base alternate-exercise list but sends the pick to the live-workout
 * view model. That model comes from the parent fragment's scope in onViewCreated. A pick switches
 * exercise and dismisses, and every dismissal asks the model to resume.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProviders
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardExerciseCell
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.workout.LiveWorkoutViewModel
import com.seltafen.repository.prefs.AppPreference
import org.koin.android.ext.android.inject
import java.util.ArrayList

class AlternateExercisePickerFragment : AlternateExercisesFragment() {

    lateinit var liveViewModel: LiveWorkoutViewModel

    val appPreference: AppPreference by inject()


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the parent fragment, so this sheet shares one LiveWorkoutViewModel with it;
        // requireParentFragment throws when the sheet is not a child fragment.
        liveViewModel = ViewModelProviders.of(
            requireParentFragment(),
            LiveWorkoutViewModel.PrefViewModelFactory(
                requireActivity().application,
                appPreference
            )
        ).get(LiveWorkoutViewModel::class.java)

        setTitle(getString(R.string.alternateExercise))
    }

    /**
     * Overrides the base without calling super, so only the exercise ref reaches the live model
     * and WorkoutDetailViewModel is left alone.
     */
    override fun onExerciseSelected(cell: WorkoutDetailCardExerciseCell) {
        liveViewModel.switchToAlternate(cell.exerciseRef)
        dismiss()
    }

    /**
     * Runs on any dismissal, whether after a pick or a back press, so resume is requested either
     * way.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        liveViewModel.requestResume()
    }

    companion object {
        const val ALT_EXERCISE_CELLS = "key_alt_ex_cells"

        /**
         * The key string must equal the one the base class reads in onViewCreated, or no cells are
         * submitted.
         */
        fun instance(cells: ArrayList<WorkoutDetailCardExerciseCell>): AlternateExercisePickerFragment {
            val fragment = AlternateExercisePickerFragment()
            val args = Bundle()
            args.putParcelableArrayList(ALT_EXERCISE_CELLS, cells)
            fragment.arguments = args
            return fragment
        }
    }
}
