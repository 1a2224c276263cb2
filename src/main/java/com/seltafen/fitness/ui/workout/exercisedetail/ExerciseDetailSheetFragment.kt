/*
 * Bottom sheet that shows one exercise's details by embedding an ExerciseDetailFragment built from
 * the document path passed in its arguments. It gets LiveWorkoutViewModel scoped to its parent
 * fragment or, without a parent, to the fragment in the activity's workout_details container. That
 * owner gives it the same view-model instance as every other caller scoped to that fragment.
 * Closing the sheet asks that view model to resume. Create it through instance() so the path
 * argument is set.
 */
package com.seltafen.fitness.ui.workout.exercisedetail

import android.os.Bundle
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.workout.viewmodel.ExerciseDetailViewModel
import com.seltafen.fitness.ui.workout.LiveWorkoutViewModel
import com.seltafen.repository.prefs.AppPreference
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class ExerciseDetailSheetFragment : BottomSheetDialogFragment() {
    companion object {
        const val KEY_EXERCISE_PATH = "key_exercise_path"

        fun instance(docPath :String):ExerciseDetailSheetFragment {
            val sheetFragment = ExerciseDetailSheetFragment()
            val bundle = Bundle()
            bundle.putString(KEY_EXERCISE_PATH,docPath)
            sheetFragment.arguments = bundle
            return sheetFragment
        }

    }

    lateinit var liveViewModel:LiveWorkoutViewModel

    val viewModel:ExerciseDetailViewModel by viewModel()
    val appPreference:AppPreference by inject()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_exercise_detail_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! throws if there is no parent fragment and nothing in workout_details.
        val liveWorkoutFragment = parentFragment ?: requireActivity().supportFragmentManager.findFragmentById(R.id.workout_details)!!
        liveViewModel = ViewModelProviders.of(liveWorkoutFragment,
            LiveWorkoutViewModel.PrefViewModelFactory(requireActivity().application, appPreference))[LiveWorkoutViewModel::class.java]
        // After recreation the child fragment manager restores the fragment added earlier, so this
        // check keeps a second copy out of ex_container.
        arguments?.getString(KEY_EXERCISE_PATH)?.takeIf { childFragmentManager.findFragmentById(R.id.ex_container) == null }?.let { exercisePath ->
            childFragmentManager.beginTransaction()
                .add(R.id.ex_container, ExerciseDetailFragment.newInstance(exercisePath, true))
                .commit()
        }
    }

    /**
     * Runs on every kind of dismissal, whether a swipe, an outside tap or a dismiss call, so each
     * closing asks the live workout to resume.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        liveViewModel.requestResume()
    }
}
