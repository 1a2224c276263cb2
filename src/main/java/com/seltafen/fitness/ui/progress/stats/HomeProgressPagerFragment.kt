/*
 * Hosts a tabbed pager of progress pages whose tab titles come from the view model's pagerTabList.
 * On setup it asks the hosting HomeActivity to mark the progress bottom-navigation item, then
 * builds the pager. The pager uses a ProgressPagerAdapter owned by this fragment and is linked to
 * the TabLayout, so tabs and pages stay in step. The other setup steps are empty hooks.
 */
package com.seltafen.fitness.ui.progress.stats

import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.seltafen.fitness.R
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.progress.stats.adapter.ProgressPagerAdapter
import com.seltafen.fitness.ui.progress.stats.viewmodel.HomeProgressPagerViewModel
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import org.koin.androidx.viewmodel.ext.android.viewModel

class HomeProgressPagerFragment : BaseFragment<HomeProgressPagerViewModel>(),
    FragmentNavigation {

    override val viewModel: HomeProgressPagerViewModel by viewModel()

    override fun getLayoutRes() = R.layout.fragment_home_progress_pager

    var mPagerAdapter: ProgressPagerAdapter? = null

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        (activity as? HomeActivity)?.changeBottomNavigationAppearance(R.id.launcher_progress)
        setupView()
        setupListener()
        setupViewModelObserver()
    }

    private fun setupViewModelObserver() {

    }

    private fun setupView() {
        this.setupViewPager()
    }


    private fun setupViewPager() {
        val pagerTabList: List<String> = viewModel.pagerTabList
        val pager = requireView().findViewById<ViewPager2>(R.id.vp_progress)
        if (pager != null) {
            mPagerAdapter = ProgressPagerAdapter(this, pagerTabList)
            pager.adapter = mPagerAdapter
            pager.offscreenPageLimit = 1
            // Swiping is turned off, so the user can only change pages by tapping a tab.
            pager.isUserInputEnabled = false
            TabLayoutMediator(
                requireView().findViewById(R.id.tabLayout),
                pager
            ) { tab: TabLayout.Tab, position: Int ->
                tab.text = pagerTabList.getOrNull(
                    position
                ) ?: ""
            }.attach()
            val tabLayout = requireView().findViewById<TabLayout>(R.id.tabLayout)
            // Passes Visibility whether there are at least two tabs, so a one-entry list is
            // treated differently from a multi-tab one.
            Visibility(pagerTabList.size > 1, tabLayout)
        }
    }

    private fun setupListener() {

    }


    override fun statusBarColor() = R.color.title_view_background

    companion object {
        fun newInstance(): HomeProgressPagerFragment {
            return HomeProgressPagerFragment()
        }
    }
}
