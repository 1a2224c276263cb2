package com.seltafen.fitness.ui.progress.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.seltafen.fitness.modules.progress.viewmodel.StatsTabModel
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.progress.stats.StatsFragment

/**
 * One stats page per week or month of the plan.
 */
class StatsPagerAdapter(fragmentManager: FragmentManager, context: Context) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var tabs: List<StatsTabModel> = emptyList()

    fun setData(tabs: List<StatsTabModel>) {
        this.tabs = tabs
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Fragment = StatsFragment.newInstance(tabs[position])

    override fun getCount(): Int = tabs.size

    // A month's page has no title of its own: it is named by the month it starts in.
    override fun getPageTitle(position: Int): CharSequence = tabs[position].tabTitle.ifEmpty {
        DateHelper.formatDate("yyyyMMdd", "MMM yyyy", tabs[position].tabStartDate).orEmpty()
    }
}
