/*
 * Shows favorites as tabbed pages, one page for each entry in the shared view model's
 * pagerTabList. A single tab list feeds both the pager adapter and the TabLayoutMediator labels,
 * so page positions and tab titles line up. The tab strip is hidden when there is only one tab.
 * The back icon hands off to the host activity's back handling.
 */
package com.seltafen.fitness.explore

import android.view.View
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.adapter.ExploreFavoritePagerAdapter
import com.seltafen.fitness.explore.viewmodel.ExploreFavoritePagerViewModel
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.data.ExploreTabType
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.android.synthetic.main.fragment_explore_favorite_pager.view.*
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ExploreFavoritePagerFragment : BaseFragment<ExploreFavoritePagerViewModel>(),
    FragmentNavigation {
    companion object {
        fun newInstance(): ExploreFavoritePagerFragment {
            return ExploreFavoritePagerFragment()
        }
    }

    var mPagerAdapter: ExploreFavoritePagerAdapter? = null
    override fun statusBarColor(): Int {
        return R.color.title_view_background
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_explore_favorite_pager
    }

    /**
     * The view model is obtained through sharedViewModel, so it is scoped to the host activity
     * rather than to this fragment.
     */
    override val viewModel: ExploreFavoritePagerViewModel by sharedViewModel()

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        setupView()
        setupListener()
        setupViewModelObserver()
    }

    private fun setupView() {
        setupViewPager()
    }

    private fun setupViewPager() {
        // The tab list is read once, at setup. Later changes to pagerTabList do not reach the
        // pager.
        val tabs = viewModel.pagerTabList
        view!!.vp_favorite?.apply {
            mPagerAdapter = ExploreFavoritePagerAdapter(
                this@ExploreFavoritePagerFragment,
                tabs
            )
            adapter = mPagerAdapter
            // Keeps up to two pages on each side of the current page alive, so with the two known
            // tab types both pages stay created.
            offscreenPageLimit = 2
            TabLayoutMediator(this@ExploreFavoritePagerFragment.view!!.tabLayout, this) { tab, position ->
                tab.text = when (tabs[position].key) {
                    ExploreTabType.WORKOUT.value -> {
                        ExploreEntryType.WORKOUTS.displayValue
                    }
                    ExploreTabType.NUTRITION.value -> {
                        ExploreEntryType.FOOD_RECIPES.displayValue
                    }
                    else ->
                        ""
                }
            }.attach()
            // With a single tab, e.g. a list holding only WORKOUT, the tab strip is hidden and
            // only the pager shows.
            Visibility(
                tabs.size > 1,
                this@ExploreFavoritePagerFragment.view!!.tabLayout
            )
        }
    }

    private fun setupListener() {
        view!!.iv_back.setSafeOnClickListener {
            // If the fragment is not attached to an activity, the tap does nothing.
            activity?.onBackPressed()
        }
    }

    private fun setupViewModelObserver() {

    }
}
