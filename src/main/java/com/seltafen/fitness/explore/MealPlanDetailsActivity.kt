/*
 * Hosts the meal plan detail screen. On first creation it reads an explore id string from the
 * launching intent and puts a MealPlanDetailFragment into the container, clearing the back stack.
 */
package com.seltafen.fitness.explore

import android.os.Bundle
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.viewmodel.MealPlanDetailViewModel
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseScopeActivity
import org.koin.androidx.viewmodel.ext.android.viewModel

class MealPlanDetailsActivity : BaseScopeActivity<MealPlanDetailViewModel>(),
    FragmentNavigation {

    override val viewModel: MealPlanDetailViewModel by viewModel()

    override fun getLayoutRes(): Int = R.layout.activity_schedule_details


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupView()
        setupListener()
        setupViewModelObserver()
        // On recreation the fragment manager restores the fragment already in the container, so
        // adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            openListFragment()
        }
    }

    private fun openListFragment() {
        val exploreCell = intent.getStringExtra("explore_item_cell")
        // Without a string under this key nothing is shown. The launch source extra may be null
        // and is passed on unchanged.
        exploreCell?.let { id ->
            startWithClearBackStack(
                this,
                com.dgates.app.R.id.container,
                MealPlanDetailFragment.newInstance(id, intent.getStringExtra("bundle_launch_source"))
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
