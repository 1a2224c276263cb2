/*
 * Supplies the food search pager's pages, each a FoodListFragment keyed by a SECTION ordinal. With
 * showTrainerFood there are two pages, trainer food then search; without it, there is a single
 * search page.
 */
package com.seltafen.fitness.nutrition.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.seltafen.fitness.nutrition.fragments.FoodListFragment
import com.seltafen.fitness.nutrition.vms.SECTION

class FoodQuerySearchPagerAdapter(
    val showTrainerFood: Boolean,
    val activity: FragmentActivity
) :
    FragmentStateAdapter(activity) {

    override fun getItemCount(): Int {
        return if (showTrainerFood) {
            2
        } else {
            1
        }
    }

    override fun createFragment(position: Int): Fragment {
        val fragment = FoodListFragment.instance(SECTION.SEARCH.ordinal)
        // Position 0 is the trainer page only when the flag is set. For example, a false flag
        // gives a count of 1, so only position 0 is requested and it returns search.
        return when (position) {
            0 ->
                if (showTrainerFood)
                    FoodListFragment.instance(SECTION.TRAINER_FOOD.ordinal)
                else fragment

            1 -> {
                fragment
            }

            else -> {
                fragment
            }
        }
    }
}
