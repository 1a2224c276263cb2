/*
 * Creates the progress tab's page fragments and takes the page count from the tab titles.
 */
package com.seltafen.fitness.ui.progress.stats.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.seltafen.fitness.ui.progress.progression.HomeProgressionFragment
import com.seltafen.fitness.ui.progress.stats.StatsPagerFragment

/**
 * The progress tab's pages: progression first, then trends.
 */
class ProgressPagerAdapter(fragment: Fragment, private val tabs: List<String>) : FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int = tabs.size

    /**
     * Position 0 gets the progression page and any other position gets trends; with two titles,
     * that means pages 0 and 1.
     */
    override fun createFragment(position: Int): Fragment =
        if (position == 0) HomeProgressionFragment() else StatsPagerFragment()
}
