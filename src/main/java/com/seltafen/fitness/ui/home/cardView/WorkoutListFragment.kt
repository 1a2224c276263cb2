/*
 * Shows a titled list of workout cells taken from the fragment arguments and routes taps from it.
 * Selecting a workout opens the detail screen, and "view more" opens another list screen built
 * from a cell's main and alternative workouts. The companion's instance() packs the cells and four
 * strings into arguments, and viewInitialization reads them back and fills the adapter. The list
 * is refreshed each time the view model's workout aggregate emits. Both navigation handlers pass
 * selectedDate, dayId and workoutSource from the arguments on to the next screen.
 */
package com.seltafen.fitness.ui.home.cardView

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.cell.homeActivity.WO_REDIRECTION
import com.seltafen.fitness.modules.home.cell.homeActivity.WorkoutCell
import com.seltafen.fitness.modules.home.model.WorkoutModel
import com.seltafen.fitness.modules.home.viewmodel.WorkoutListViewModel
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.home.WorkoutListActivity
import com.seltafen.fitness.ui.home.cardView.adapter.WorkoutListAdapter
import com.seltafen.fitness.ui.home.cardView.adapter.delegate.OnWorkoutDelegateClickListener
import com.seltafen.fitness.ui.workout.WorkoutDetailActivity
import com.seltafen.repository.data.WoMainButtonType
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.io.Serializable

/**
 * Covers deprecated platform calls used below, such as getParcelableArrayList, onBackPressed and
 * overridePendingTransition.
 */
@Suppress("DEPRECATION")
class WorkoutListFragment : BaseFragment<WorkoutListViewModel>(), OnWorkoutDelegateClickListener {
    override val viewModel by viewModel<WorkoutListViewModel>()
    override fun getLayoutRes() = R.layout.fragment_workout_list
    /**
     * Redirect events from the adapter's delegate are ignored on this screen.
     */
    override fun onWorkoutRedirect(redirection: WO_REDIRECTION) {}

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)

        // May be null, in which case the adapter stays empty and the observer below does nothing.
        val workoutCells = requireArguments().getParcelableArrayList<WorkoutCell>(KEY_WORKOUT_CELLS)
        val selectedDate =
            requireArguments().getString("selectedDate")
                ?: ""
        // Read through arguments? rather than requireArguments(), so a missing title is null and
        // leaves the title view blank.
        val bundleTitle =
            arguments?.getString("bundleTitle")

        requireView().findViewById<AppCompatTextView>(R.id.workoutListTitle).text = bundleTitle
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = WorkoutListAdapter(this)
        workoutCells?.let {
            // Fills the list at once, before the aggregate first emits.
            adapter.setData(it.toList())
        }
        recyclerView.adapter = adapter
        requireView().findViewById<AppCompatImageView>(R.id.ivBackButton).setOnClickListener {
            requireActivity().onBackPressed()
        }
        // The emitted value itself is not used. Each emission calls updateList with the date and
        // the same cells, then hands that same list object to the adapter again, so any in-place
        // change updateList makes becomes visible. The observer is tied to viewLifecycleOwner, so
        // it stops when the view is destroyed.
        viewModel.getWorkoutAggregate().observe(viewLifecycleOwner, Observer {
            if (workoutCells != null) {
                viewModel.updateList(selectedDate, workoutCells)
                adapter.setData(workoutCells)
            }
        })
    }

    /**
     * Missing argument strings are passed on as null extras. workoutId and workout_type are null
     * when workoutModel.workout is null.
     */
    override fun onWorkoutSelected(workoutModel: WorkoutModel) {
        val selectedDate =
            arguments?.getString("selectedDate")
        val dayId = arguments?.getString("dayId")
        val workoutSource = arguments?.getString("workoutSource")

        val intent = Intent(requireActivity(), WorkoutDetailActivity::class.java).apply {
            putExtra("selectedDate", selectedDate)
            putExtra("dayId", dayId)
            putExtra("workoutSource", workoutSource)
            putExtra("workoutId", workoutModel.workout?.id)
            putExtra("workout_type", workoutModel.workout?.type)
        }
        startActivity(intent)
        activity?.overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_to_left)
    }

    override fun onViewMore(cell: WorkoutCell) {
        val selectedDate =
            arguments?.getString("selectedDate")
        val dayId = arguments?.getString("dayId")
        val workoutSource = arguments?.getString("workoutSource")
        // The main workout goes first, followed by one cell per alternative; for example, a cell
        // with two alternatives gives three entries.
        val mList = arrayListOf<WorkoutCell>()
        mList.add(WorkoutCell(cell.workout))
        cell.altWorkouts?.forEach { workout ->
            WorkoutCell(workout).also { mList.add(it) }
        }

        // A tile whose main workout has an alternative name or is a single video leaves it out of the list
        if ((!cell.workout.workout?.altNameLocalized.isNullOrEmpty() ||
                    cell.workout.workout?.isSingleVideo == true) &&
            cell.woMainButtonType == WoMainButtonType.TILE
        ) {
            // Drops index 0, the main workout, so the example above keeps only the two
            // alternatives. A cell with no alternatives leaves an empty list.
            mList.removeAt(0)
        }
        val intent = Intent(requireActivity(), WorkoutListActivity::class.java).apply {
            putExtra(KEY_WORKOUT_CELLS, mList as Serializable)
            putExtra("selectedDate", selectedDate)
            putExtra("dayId", dayId)
            // No bundleTitle is sent, so WorkoutListActivity passes an empty title to the fragment
            // it opens.
            putExtra("workoutSource", workoutSource)
        }
        startActivity(intent)
        // The right-to-left slide pairs with the left-to-right slide played by
        // WorkoutListActivity.finish().
        activity?.overridePendingTransition(R.anim.slide_in_from_right,R.anim.slide_out_to_left)
    }

    companion object {
        const val KEY_WORKOUT_CELLS = "key_workout_cells"
        /**
         * Values go into the arguments Bundle because arguments survive fragment recreation. The
         * keys must match those read in viewInitialization and in the two navigation handlers.
         */
        fun instance(
            cells: ArrayList<WorkoutCell>,
            selectedDate: String,
            dayId: String,
            source: String,
            title: String
        ): WorkoutListFragment {
            val bundle = Bundle()
            bundle.putParcelableArrayList(KEY_WORKOUT_CELLS, cells)
            bundle.putString("selectedDate", selectedDate)
            bundle.putString("dayId", dayId)
            bundle.putString("workoutSource", source)
            bundle.putString("bundleTitle", title)
            val fragment = WorkoutListFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

}
