/*
 * Pages through profile image urls the same way the banner adapter does. A null list gives zero
 * pages, and a position with no entry gets an ImageItemFragment with a null url.
 */
package com.seltafen.fitness.intro.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.seltafen.fitness.intro.fragments.ImageItemFragment
import com.seltafen.repository.data.UserProfileUrl

class TransformationPagerAdapter(fragmentActivity: FragmentActivity, val images: List<UserProfileUrl>?) :
    FragmentStateAdapter(fragmentActivity) {
    override fun getItemCount(): Int = images?.size ?: 0

    override fun createFragment(position: Int): Fragment {
        val item = images?.getOrNull(position)
        return ImageItemFragment.instance(item?.url)
    }
}
