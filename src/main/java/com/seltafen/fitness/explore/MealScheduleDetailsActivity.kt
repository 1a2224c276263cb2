/*
 * Hosts the meal schedule detail screen. On first creation it takes a serialized ExploreItemCell
 * from the launching intent and shows it in a MealScheduleDetailFragment placed in the container,
 * with the back stack cleared.
 */
package com.seltafen.fitness.explore

import android.os.Bundle
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.ExploreItemCell
import com.seltafen.fitness.explore.viewmodel.MealScheduleDetailViewModel
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseScopeActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class MealScheduleDetailsActivity : BaseScopeActivity<MealScheduleDetailViewModel>(),
    FragmentNavigation {

    override val viewModel: MealScheduleDetailViewModel by viewModel()

    override fun getLayoutRes(): Int = R.layout.activity_schedule_details


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupView()
        setupListener()
        setupViewModelObserver()
        // This is skipped when state is restored, because the restored fragment is already in the
        // container.
        if (savedInstanceState == null) {
            openListFragment()
        }
    }

    private fun openListFragment() {
        // The safe cast gives null when the extra is missing or holds another type. In that case
        // no fragment is opened and the container stays empty.
        val exploreCell = intent.getSerializableExtra("explore_item_cell") as? ExploreItemCell
        exploreCell?.let { item ->
            startWithClearBackStack(
                this,
                com.dgates.app.R.id.container,
                MealScheduleDetailFragment.newInstance(item)
            )
        }
    }

    private fun setupViewModelObserver() {

    }

    private fun setupView() {

    }

    private fun setupListener() {

    }
}
