/*
 * Shows the program selection screen inside the explore list layout with the purchase panel always
 * hidden. The IS_WELCOME boolean extra is forwarded to HomeExploreSelectProgramFragment, which is
 * added only on the first creation.
 */
package com.seltafen.fitness.explore

import android.os.Bundle

import com.seltafen.fitness.R
import com.seltafen.fitness.explore.viewmodel.HomeExploreSelectProgramViewModel
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseScopeActivity

import kotlinx.android.synthetic.main.activity_explore_list.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class ExploreSelectProgramActivity : BaseScopeActivity<HomeExploreSelectProgramViewModel>(),
    FragmentNavigation {

    companion object {
        const val IS_WELCOME = "iswelcome"
    }

    override val viewModel: HomeExploreSelectProgramViewModel by viewModel()

    override fun getLayoutRes(): Int = R.layout.activity_explore_list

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
        // The shared explore list layout includes the purchase panel, and this screen hides it
        // unconditionally.
        Visibility(false, layoutPurchase)
    }

    private fun setupListener() {

    }

    private fun setupViewModelObserver() {

    }

    private fun openListFragment() {
            startWithClearBackStack(
                this,
                com.dgates.app.R.id.container,
                HomeExploreSelectProgramFragment.newInstance(
                    intent?.getBooleanExtra(
                        IS_WELCOME,
                        false
                    )
                )
            )
    }
}
