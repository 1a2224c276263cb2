/*
 * Hosts the explore favourites pager: it supplies the layout, gets an
 * ExploreFavoritePagerViewModel from Koin and puts an ExploreFavoritePagerFragment into the
 * container. The view, listener and observer setup steps run in onCreate but are empty.
 */
package com.seltafen.fitness.explore

import android.os.Bundle

import com.seltafen.fitness.R
import com.seltafen.fitness.explore.viewmodel.ExploreFavoritePagerViewModel
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseScopeActivity

import org.koin.androidx.viewmodel.ext.android.viewModel

class ExploreFavoriteActivity : BaseScopeActivity<ExploreFavoritePagerViewModel>(),
    FragmentNavigation {

    override fun getLayoutRes(): Int {
        return R.layout.activity_explore_favorite_list
    }

    override val viewModel: ExploreFavoritePagerViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupView()
        setupListener()
        setupViewModelObserver()
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // here would create a second copy.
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
        startWithClearBackStack(
            this@ExploreFavoriteActivity,
            com.dgates.app.R.id.container, ExploreFavoritePagerFragment.newInstance()
        )
    }
}
