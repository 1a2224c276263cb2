/*
 * Keeps its own copy of the segment cells and makes one CardioTimerFragment per position, passing
 * only the index. update swaps the contents and notifies.
 */
package com.seltafen.fitness.ui.workout

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.seltafen.fitness.ui.cell.Cell

/**
 * One timer page per segment of the live cardio workout.
 */
class CardioPagerAdapter(private val cells: MutableList<Cell>, fragment: Fragment) :
    FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int = cells.size

    override fun createFragment(position: Int): Fragment = CardioTimerFragment.instance(position)

    fun update(list: List<Cell>) {
        // The list is cleared before copying, so list must not be cells itself.
        cells.clear()
        cells.addAll(list)
        notifyDataSetChanged()
    }
}
