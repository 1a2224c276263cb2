/*
 * Pages through a week list fixed at construction and creates one availability fragment per week.
 */
package com.seltafen.fitness.ui.livesession.adapter

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.seltafen.fitness.modules.home.cell.BookSessionWeekCell
import com.seltafen.fitness.ui.livesession.fragment.SessionAvailabilityPagerFragment

/**
 * One page per bookable week, each listing that week's free slots.
 */
class BookSessionPagerAdapter(
    private val weeks: List<BookSessionWeekCell>,
    fragment: Fragment
) : FragmentStateAdapter(fragment) {

    override fun getItemCount() = weeks.size

    /**
     * Each call builds a new fragment from the week at that position; for example, position 2 gets
     * weeks[2].
     */
    override fun createFragment(position: Int): Fragment =
        SessionAvailabilityPagerFragment.newInstance(weeks[position])
}
