/*
 * Builds one HomeExploreFragment per tab config, in the order of the list.
 */
package com.seltafen.fitness.explore.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.seltafen.fitness.explore.HomeExploreFragment
import com.seltafen.repository.data.ExploreConfig

/**
 * One explore page per enabled tab (workouts, nutrition, resources).
 */
class ExplorePagerAdapter(fragment: Fragment, private val tabList: List<ExploreConfig>) :
    FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int = tabList.size

    override fun createFragment(position: Int): Fragment =
        HomeExploreFragment.newInstance(tabList[position])

    /**
     * Returns null for a position outside the list, such as -1, whereas createFragment would
     * throw.
     */
    fun getPagerItem(position: Int): ExploreConfig? = tabList.getOrNull(position)
}
