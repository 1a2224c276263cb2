package com.seltafen.fitness.ui.workout

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.seltafen.fitness.ui.cell.Cell

/**
 * One page per step of the live workout: an exercise page or a rest page.
 */
class WorkoutPagerAdapter(private val cells: ArrayList<Cell>, fragment: Fragment) :
    FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int = cells.size

    override fun createFragment(position: Int): Fragment =
        if (cells[position] is RestCell) RestFragment.instance(position)
        else ASExerciseFragment.instance(position)

    fun update(list: List<Cell>) {
        cells.clear()
        cells.addAll(list)
        notifyDataSetChanged()
    }
}
