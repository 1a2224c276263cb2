/*
 * Hosts one workout-list screen: it reads a date, day id, source and title, plus a parcelable list
 * of workout cells, from the launching intent. On first creation it installs a WorkoutListFragment
 * built from them into the mainContent container, and leaving the screen plays a slide-out
 * animation.
 */
package com.seltafen.fitness.ui.home

import android.os.Bundle
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.cell.homeActivity.WorkoutCell
import com.seltafen.fitness.modules.home.viewmodel.HomeFragmentViewModel
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseScopeActivity
import com.seltafen.fitness.ui.home.cardView.WorkoutListFragment
import org.koin.androidx.viewmodel.ext.android.viewModel

class WorkoutListActivity: BaseScopeActivity<HomeFragmentViewModel>(), FragmentNavigation {
    override val viewModel by viewModel<HomeFragmentViewModel>()

    override fun getLayoutRes() = R.layout.activity_workout_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras become empty strings, so instance() always gets non-null values for its
        // four string parameters.
        val selectedDate = intent.getStringExtra("selectedDate").orEmpty()
        val dayId = intent.getStringExtra("dayId").orEmpty()
        val workoutSource = intent.getStringExtra("workoutSource").orEmpty()
        val bundleTitle = intent.getStringExtra("bundleTitle").orEmpty()

        // When this extra is absent, no fragment is added and the container stays empty.
        val workoutCells = intent.getParcelableArrayListExtra<WorkoutCell>(WorkoutListFragment.KEY_WORKOUT_CELLS)

        // Runs only on first creation, because after recreation the framework restores the
        // fragment that was already added.
        if (savedInstanceState == null) workoutCells?.let {
            startWithClearBackStack(
                this, R.id.mainContent, WorkoutListFragment.Companion.instance(
                    it,
                    selectedDate, dayId, workoutSource, bundleTitle
                )
            )
        }

    }

    override fun finish() {
        super.finish()
        // Called after super.finish() so this exit animation replaces the default one; it mirrors
        // the slide-in the fragment plays when it starts this activity.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
    }
}
