/*
 * Backs a ViewPager2 with one ImageItemFragment per TemplateMedia, built from its url. For a
 * position outside the list, getOrNull passes a null url instead of throwing.
 */
package com.seltafen.fitness.intro.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.seltafen.fitness.intro.fragments.ImageItemFragment
import com.seltafen.repository.data.TemplateMedia

class BannerPagerAdapter(fragmentActivity: FragmentActivity, val images: List<TemplateMedia>) :
    FragmentStateAdapter(fragmentActivity) {
    override fun getItemCount(): Int = images.size

    override fun createFragment(position: Int): Fragment {
        val item = images.getOrNull(position)
        return ImageItemFragment.instance(item?.url)
    }
}
