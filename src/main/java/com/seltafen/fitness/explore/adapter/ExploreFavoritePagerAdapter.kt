package com.seltafen.fitness.explore.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.seltafen.fitness.explore.ExploreFavoriteListFragment
import com.seltafen.repository.data.ExploreConfig
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.data.ExploreTabType

/**
 * One favorites list per bookmarkable explore tab; a list takes the entry type its tab holds (workout tab: workouts).
 */
class ExploreFavoritePagerAdapter(fragment: Fragment, private val tabs: List<ExploreConfig>) :
    FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int = tabs.size

    override fun createFragment(position: Int): Fragment = ExploreFavoriteListFragment.newInstance(
        when (tabs[position].key) {
            ExploreTabType.WORKOUT.value -> ExploreEntryType.WORKOUTS.value
            ExploreTabType.NUTRITION.value -> ExploreEntryType.FOOD_RECIPES.value
            else -> tabs[position].key ?: ""
        }
    )
}
