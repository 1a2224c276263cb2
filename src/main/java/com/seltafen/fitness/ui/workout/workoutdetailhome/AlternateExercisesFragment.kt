/*
 * Bottom sheet that lists the alternate exercises passed in its arguments, with a
 * WorkoutDetailViewModel shared through Koin's sharedViewModel. onViewCreated routes the adapter's
 * click callback through the open onExerciseSelected, so subclasses can redirect a pick while
 * reusing the list. It then fills the adapter from the parcelable list that instance() stores.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardExerciseCell
import com.seltafen.fitness.modules.workout.viewmodel.WorkoutDetailViewModel
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.workout.exercisedetail.ExerciseDetailFragment
import com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.AlternateExercisesAdapter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.android.synthetic.main.dialog_alternate_exercise.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.util.ArrayList

open class AlternateExercisesFragment : BottomSheetDialogFragment(), FragmentNavigation {

    val viewModel: WorkoutDetailViewModel by sharedViewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_alternate_exercise, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The lambda calls the open method at click time, so an override in a subclass receives
        // the click instead of the base version.
        val exAdapter = AlternateExercisesAdapter({ cell -> onExerciseSelected(cell) })
        recyclerView.adapter = exAdapter

        // requireArguments throws when no arguments were set; a missing key gives null, and then
        // nothing is submitted.
        requireArguments().getParcelableArrayList<WorkoutDetailCardExerciseCell>(ALT_EXERCISE_CELLS)?.let {
            exAdapter.submit(it)
        }
    }

    protected open fun setTitle(s: String) {
        title.text = s
    }

    /**
     * Dismisses first, then hands the whole cell to the shared workout-detail model.
     */
    open fun onExerciseSelected(cell: WorkoutDetailCardExerciseCell) {
        dismiss()
        viewModel.switchToAlternate(cell)
    }

    /**
     * Casts the host to BaseActivity, so any other host throws ClassCastException; the detail
     * screen goes into R.id.workout_details and is kept on the back stack.
     */
    private fun startExerciseDetail(exerciseRef: String) {
        addFragments(
            contentId = R.id.workout_details,
            activity = (requireActivity() as BaseActivity<*>),
            newFragment = ExerciseDetailFragment.newInstance(exerciseRef = exerciseRef),
            addToBackStack = true,
            addFragment = true,
            animation = true
        )
    }

    companion object {
        const val ALT_EXERCISE_CELLS = "key_alt_ex_cells"
        /**
         * Builds a sheet whose arguments carry the cells under ALT_EXERCISE_CELLS, the key
         * onViewCreated reads back.
         */
        fun instance(cells: ArrayList<WorkoutDetailCardExerciseCell>): AlternateExercisesFragment {
            val fragment = AlternateExercisesFragment()
            val args = Bundle()
            args.putParcelableArrayList(ALT_EXERCISE_CELLS, cells)
            fragment.arguments = args
            return fragment
        }
    }
}
