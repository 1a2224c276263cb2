/*
 * Supplies ViewPager2 pages as ExerciseProgressionListFragment instances and gives tab titles for
 * them. createFragment passes true only for position 1, which getTabTitle labels as favorites,
 * while position 0 is labelled all.
 */
package com.seltafen.fitness.ui.progress.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.progress.progression.ExerciseProgressionListFragment

class ExerciseProgressionPagerAdapter(val fragment: Fragment) :
    FragmentStateAdapter(fragment) {

    val fragmentCount = 1

    override fun getItemCount() = fragmentCount
    override fun createFragment(position: Int): Fragment = ExerciseProgressionListFragment.newInstance(
        position == 1
    )

    /**
     * Any position other than 0 or 1 throws IllegalArgumentException.
     */
    fun getTabTitle(position: Int): String {
        return when (position) {
            0 -> fragment.resources.getString(R.string.ex_tab_all)
            1 -> fragment.resources.getString(R.string.ex_tab_favorites)
            else -> throw IllegalArgumentException("only two tab supported. Add another if needed first")
        }
    }
}
