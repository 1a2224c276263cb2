/*
 * Shows swipeable statistics pages for a weekly or monthly date range. A header toggles the range,
 * and two arrow buttons step between pages. The view model inherited from the base class pushes a
 * list of tab models into onDateRangeChanged. That method rebuilds the adapter, jumps to the last
 * page and refreshes the page title and arrow tints. showDateRangeError swaps the pager and app
 * bar for an error layout. While the fragment is resumed, a date-change broadcast re-applies the
 * current range so the pages are rebuilt on a new day.
 */
package com.seltafen.fitness.ui.progress.stats

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.ViewPager
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.progress.view.AbstractStatsPagerFragment
import com.seltafen.fitness.modules.progress.viewmodel.StatsRangeType
import com.seltafen.fitness.modules.progress.viewmodel.StatsTabModel
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.home.HomeActivity
import com.seltafen.fitness.ui.progress.adapter.StatsPagerAdapter
import com.google.android.material.appbar.AppBarLayout

class StatsPagerFragment : AbstractStatsPagerFragment(), FragmentNavigation {
    /**
     * Replaced with a fresh instance on every range change and null until the first one, so the
     * title and arrow code reads it through safe calls.
     */
    var mPagerAdapter: StatsPagerAdapter? = null

    /**
     * Registered and unregistered in onResume/onPause, so it only reacts while the fragment is in
     * the foreground.
     */
    private val dateChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Re-apply the current range so the dates are rebuilt after the day changes
            viewModel.setRangeType(viewModel.rangeType)
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_progress_stats_pager
    }

    /**
     * Runs the base setup first, then the helpers here, which all reach widgets through
     * requireView.
     */
    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        (activity as? HomeActivity)?.changeBottomNavigationAppearance(R.id.launcher_trends)
        setupView()
        setupListener()
    }

    override fun onResume() {
        super.onResume()
        context?.registerReceiver(dateChangeReceiver, IntentFilter(Intent.ACTION_DATE_CHANGED))
    }

    override fun onPause() {
        super.onPause()
        context?.unregisterReceiver(dateChangeReceiver)
    }

    private fun setupView() {
        // The header starts as weekly, matching the text the toggle in setupListener compares
        // against.
        requireView().findViewById<AppCompatTextView>(R.id.tvNavHeader).text =
            StatsRangeType.STATS_WEEKLY.displayTabValue
    }

    private fun setupViewPager() {
        mPagerAdapter = StatsPagerAdapter(childFragmentManager, requireContext())
        // Keeps two pages on each side of the current one alive instead of recreating them on
        // every swipe.
        requireView().findViewById<ViewPager>(R.id.vp_stats).offscreenPageLimit = 2
        requireView().findViewById<ViewPager>(R.id.vp_stats).adapter = mPagerAdapter
        // setupViewPager runs on each range change, so old listeners are removed first. Otherwise
        // every rebuild would add another listener and fire the page update once per listener.
        requireView().findViewById<ViewPager>(R.id.vp_stats).clearOnPageChangeListeners()
        requireView().findViewById<ViewPager>(R.id.vp_stats).addOnPageChangeListener(
            object :
                ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageSelected(position: Int) {
                    onViewPagerPageChanged(position)
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }
            }
        )
    }

    /**
     * Both arrows are reset to dark grey first so a tint left from the previous page never sticks.
     * For example, with 4 pages, position 0 greys the start arrow and position 3 greys the end
     * arrow. With a single page both are greyed.
     */
    private fun onViewPagerPageChanged(position: Int) {
        requireView().findViewById<AppCompatTextView>(R.id.tvNavPageTitle).text =
            mPagerAdapter?.getPageTitle(position)
        requireView().findViewById<AppCompatImageView>(R.id.ivArrowStart)
            .imageTintList = ColorStateList.valueOf(resources.getColor(R.color.dark_grey))
        requireView().findViewById<AppCompatImageView>(R.id.ivArrowEnd)
            .imageTintList = ColorStateList.valueOf(resources.getColor(R.color.dark_grey))
        if (position == 0) {
            requireView().findViewById<AppCompatImageView>(R.id.ivArrowStart)
                .imageTintList =
                ColorStateList.valueOf(resources.getColor(com.seltafen.fitness.ui.R.color.seperator_color_gray))
        }
        // While the adapter is null its count is null, so this comparison is false and the end
        // arrow stays dark.
        if (position + 1 == mPagerAdapter?.count) {
            requireView().findViewById<AppCompatImageView>(R.id.ivArrowEnd).imageTintList =
                ColorStateList.valueOf(resources.getColor(com.seltafen.fitness.ui.R.color.seperator_color_gray))
        }
    }

    private fun setupListener() {
        requireView().findViewById<AppCompatTextView>(R.id.tvNavHeader).setSafeOnClickListener {
            // Any range other than weekly is treated as monthly here and switches back to weekly.
            if (viewModel.rangeType == StatsRangeType.STATS_WEEKLY) {
                viewModel.setRangeType(StatsRangeType.STATS_MONTHLY)
                requireView().findViewById<AppCompatTextView>(R.id.tvNavHeader).text =
                    StatsRangeType.STATS_MONTHLY.displayTabValue
            } else {
                viewModel.setRangeType(StatsRangeType.STATS_WEEKLY)
                requireView().findViewById<AppCompatTextView>(R.id.tvNavHeader).text =
                    StatsRangeType.STATS_WEEKLY.displayTabValue
            }
        }

        requireView().findViewById<AppCompatImageView>(R.id.ivArrowStart).setOnClickListener {
            val vpStats = requireView().findViewById<ViewPager>(R.id.vp_stats)
            // Stops at the first page rather than asking the pager for index -1.
            if (vpStats.currentItem != 0) {
                vpStats.currentItem = vpStats.currentItem - 1
            }
        }
        requireView().findViewById<AppCompatImageView>(R.id.ivArrowEnd).setOnClickListener {
            val vpStats = requireView().findViewById<ViewPager>(R.id.vp_stats)
            // On the last page the empty branch leaves the page unchanged.
            if (vpStats.currentItem == mPagerAdapter?.count?.minus(1)) {
            } else {
                requireView().findViewById<ViewPager>(R.id.vp_stats).currentItem =
                    vpStats.currentItem + 1
            }
        }
    }

    override fun onDateRangeChanged(dateRange: List<StatsTabModel>) {
        Visibility(
            true,
            requireView().findViewById<ViewPager>(R.id.vp_stats),
            requireView().findViewById<AppBarLayout>(R.id.appbar)
        )
        Visibility(
            false,
            requireView().findViewById<View>(R.id.layout_error)
        )
        // A new adapter is built before the data is set, so pages from the previous range are
        // dropped.
        setupViewPager()
        mPagerAdapter?.setData(dateRange)
        // ViewPager clamps the out-of-range index, so this selects the last page
        requireView().findViewById<ViewPager>(R.id.vp_stats).currentItem =
            mPagerAdapter?.count ?: 0
        // Called directly because replacing the adapter and selecting a page need not trigger
        // onPageSelected. This guarantees the title and arrows match the selected page.
        onViewPagerPageChanged(requireView().findViewById<ViewPager>(R.id.vp_stats).currentItem)
    }

    /**
     * Reverse of the visibility swap in onDateRangeChanged. The adapter is left as it is, so the
     * pages reappear on the next successful range.
     */
    override fun showDateRangeError() {
        Visibility(
            false,
            requireView().findViewById<ViewPager>(R.id.vp_stats),
            requireView().findViewById<AppBarLayout>(R.id.appbar)
        )
        Visibility(
            true,
            requireView().findViewById<View>(R.id.layout_error)
        )
    }
}
