/*
 * Maps each pager position to a food list section and creates a FoodListFragment for it.
 */
package com.seltafen.fitness.nutrition.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.seltafen.fitness.nutrition.fragments.FoodListFragment
import com.seltafen.fitness.nutrition.vms.SECTION

/**
 * The category tabs: meal plan (only with a suggested meal), recent foods, then my foods.
 */
class CategoryPagerAdapter(
    activity: FragmentActivity,
    private val hasSuggestedMeal: Boolean
) : FragmentStateAdapter(activity) {

    private val sections = if (hasSuggestedMeal) {
        listOf(SECTION.MEAL_PLAN, SECTION.RECENT, SECTION.MY_FOOD)
    } else {
        listOf(SECTION.RECENT, SECTION.MY_FOOD)
    }

    override fun getItemCount(): Int = sections.size

    /**
     * The fragment receives the section's ordinal, not the position, so its section does not
     * depend on whether the meal plan tab is present.
     */
    override fun createFragment(position: Int): Fragment =
        FoodListFragment.instance(sections[position].ordinal)
}
