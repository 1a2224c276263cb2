/*
 * Supplies one TrainerImageFragment per picture; a null list gives zero pages, and each page gets
 * its item's URL, which may be null.
 */
package com.seltafen.fitness.profile

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.seltafen.repository.data.TemplateItem

class TrainerProfilePagerAdapter(fragment: Fragment, val items: List<TemplateItem>?) : FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun createFragment(position: Int): Fragment {
        val url = items?.getOrNull(position)?.url
        return TrainerImageFragment.instance(url)
    }
}
