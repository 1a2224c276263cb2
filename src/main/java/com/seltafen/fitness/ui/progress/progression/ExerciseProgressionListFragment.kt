/*
 * Shows exercise progression cells from the view model in a RecyclerView and switches between that
 * list and an empty layout depending on whether any cells arrived. viewInitialization builds the
 * list and its adapter first, then subscribes to the view model, so values delivered on
 * subscription find an adapter ready. The bookmark flag read from the arguments is handed to the
 * view model, and both the bookmark stream and the regular stream feed one handler. Tapping a
 * bookmark sends the inverted flag to the repository, and tapping a tile pushes a detail fragment
 * onto fl_content with a back stack entry.
 */
package com.seltafen.fitness.ui.progress.progression

import android.os.Bundle
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.progress.cell.ProgressionExerciseCell
import com.seltafen.fitness.modules.progress.view.AbstractExerciseProgressionListFragment
import com.seltafen.fitness.support.common.EventObserver
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseActivity
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.progress.adapter.ExerciseProgressionAdapter
import com.seltafen.repository.core.AggregateRepository

class ExerciseProgressionListFragment : AbstractExerciseProgressionListFragment(),
    FragmentNavigation {

    /**
     * Created in setupExerciseRecyclerView; it stays nullable, so setData in onExerciseValue is
     * skipped if data comes before the list is set up.
     */
    var mExerciseAdapter: ExerciseProgressionAdapter? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_exercise_progression
    }

    /**
     * Keep this order: setupView creates the adapter before setupViewModelObserver registers
     * observers that call setData on it.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        (activity as? HomeActivity)?.hideBottomNavigation()
        setupView()
        setupListener()
        setupViewModelObserver()
    }

    private fun setupViewModelObserver() {
        // Missing arguments or a missing key give false, so a fragment created without newInstance
        // acts as the non-bookmark list.
        val isBookMark: Boolean = arguments?.getBoolean(IS_BOOKMARKED) == true
        viewModel.observePlanLiveData(isBookMark)
        viewModel.mPlanLive.observe(viewLifecycleOwner) {

        }
        // Both event streams end in onExerciseValue, so whichever emits last decides what the list
        // shows.
        viewModel.mExerciseProgressionBookmarkLive.observe(
            viewLifecycleOwner,
            EventObserver {
                onExerciseValue(it)
            }
        )
        viewModel.mExerciseProgressionLive.observe(
            viewLifecycleOwner,
            EventObserver {
                onExerciseValue(it)
            }
        )
    }

    private fun setupListener() {

    }

    private fun setupView() {
        setupExerciseRecyclerView()
    }

    private fun setupExerciseRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.rv_progression).apply {
            layoutManager =
                LinearLayoutManager(this.context)

            mExerciseAdapter = ExerciseProgressionAdapter(object :
                ExerciseProgressionAdapter.ExerciseInteractionListener {
                override fun onBookmarkClicked(exercise: ProgressionExerciseCell) {
                    // Sends the exercise id and type with the current bookmark flag inverted, so a
                    // bookmarked exercise (true) is sent as false; the adapter is not changed
                    // here.
                    AggregateRepository.updateExerciseBookmark(
                        exercise.exercise.exId,
                        exercise.exercise.type,
                        !exercise.exercise.isBookmarked
                    )
                }

                override fun onTileClicked(
                    exercise: ProgressionExerciseCell,
                    selectedType: String?
                ) {
                    openExerciseDetail(exercise, selectedType)
                }

            })
            adapter = mExerciseAdapter
        }
    }

    /**
     * An empty list passes true for layout_empty and false for rv_progression, and a non-empty
     * list passes the reverse. The adapter receives the list in both cases, so old rows are
     * replaced even when nothing is left.
     */
    private fun onExerciseValue(exercise: List<ProgressionExerciseCell>) {
        if (exercise.isEmpty()) {
            Visibility(true, requireView().findViewById<ConstraintLayout>(R.id.layout_empty))
            Visibility(false, requireView().findViewById<RecyclerView>(R.id.rv_progression))
        } else {
            Visibility(false, requireView().findViewById<ConstraintLayout>(R.id.layout_empty))
            Visibility(true, requireView().findViewById<RecyclerView>(R.id.rv_progression))
        }
        mExerciseAdapter?.setData(exercise)
    }

    private fun openExerciseDetail(exercise: ProgressionExerciseCell, selectedType: String?) {
        // A detached fragment has a null activity and opens nothing; the host must be a
        // BaseActivity or the cast throws.
        activity?.let {
            addFragments(
                it as BaseActivity<*>,
                ExerciseProgressionDetailFragment.newInstance(exercise, selectedType),
                R.id.fl_content,
                addToBackStack = true,
                addFragment = true,
                animation = true
            )
        }
    }

    companion object {
        private const val IS_BOOKMARKED = "is_bookmark_list"

        /**
         * The default false builds the non-bookmark list; the literal key matches IS_BOOKMARKED,
         * which setupViewModelObserver reads.
         */
        fun newInstance(isBookmark: Boolean = false): ExerciseProgressionListFragment {
            val fragment = ExerciseProgressionListFragment()
            val bundle = Bundle()
            bundle.putBoolean("is_bookmark_list", isBookmark)
            fragment.arguments = bundle
            return fragment
        }
    }

}
