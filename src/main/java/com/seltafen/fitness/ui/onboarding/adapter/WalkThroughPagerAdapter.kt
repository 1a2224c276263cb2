/*
 * Serves a fixed count of three pages, each a walk-through fragment built for its position.
 */
package com.seltafen.fitness.ui.onboarding.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.seltafen.fitness.ui.onboarding.fragments.WalkThroughFragment

/**
 * The three pages of the walk-through.
 */
class WalkThroughPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = 3

    /**
     * Positions run 0, 1 and 2, matching getItemCount.
     */
    override fun createFragment(position: Int): Fragment = WalkThroughFragment.newInstance(position)
}
