/*
 * Opens a search screen whose fragment depends on the SEARCH_TYPE string extra. The workout tab
 * value opens workout search and the nutrition tab value opens recipe search. The setup hooks are
 * empty, and the fragment is only started on the first creation, not on recreation.
 */
package com.seltafen.fitness.explore

import android.os.Bundle

import com.seltafen.fitness.R
import com.seltafen.fitness.ui.core.BaseScopeActivity
import com.seltafen.fitness.ui.core.BaseViewModel
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.repository.data.ExploreTabType

import org.koin.androidx.viewmodel.ext.android.viewModel

class ExploreSearchActivity : BaseScopeActivity<BaseViewModel>(), FragmentNavigation {

    companion object {
        const val SEARCH_TYPE = "search_type"
    }

    override val viewModel: BaseViewModel by viewModel()

    override fun getLayoutRes(): Int = R.layout.activity_explore_favorite_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupView()
        setupListener()
        setupViewModelObserver()
        if (savedInstanceState == null) {
            openListFragment()
        }
    }

    private fun setupView() {

    }

    private fun setupListener() {

    }

    private fun setupViewModelObserver() {

    }

    private fun openListFragment() {
        // A missing extra gives null, which matches neither branch. Any other unknown value also
        // leaves the container without a fragment.
        val type = intent?.getStringExtra(SEARCH_TYPE)
        if (type == ExploreTabType.WORKOUT.value) {
            openWorkoutSearch()
        } else if (type == ExploreTabType.NUTRITION.value) {
            openRecipeSearch()
        }
    }

    private fun openWorkoutSearch() {
        // The fragment is given the same tab value that was used to choose it.
        startWithClearBackStack(
            this,
            com.dgates.app.R.id.container,
            WorkoutSearchFragment.newInstance(ExploreTabType.WORKOUT.value)
        )
    }

    private fun openRecipeSearch() {
        startWithClearBackStack(
            this,
            com.dgates.app.R.id.container,
            RecipeSearchFragment.newInstance(ExploreTabType.NUTRITION.value)
        )
    }

}
