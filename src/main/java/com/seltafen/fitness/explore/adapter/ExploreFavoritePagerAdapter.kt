package com.seltafen.fitness.explore.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.seltafen.fitness.explore.ExploreFavoriteListFragment
import com.seltafen.repository.data.ExploreConfig

/**
 * One favorites list per bookmarkable explore tab.
 */
class ExploreFavoritePagerAdapter(fragment: Fragment, private val tabs: List<ExploreConfig>) :
    FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int = tabs.size

    override fun createFragment(position: Int): Fragment =
        ExploreFavoriteListFragment.newInstance(tabs[position].key ?: "")
}
