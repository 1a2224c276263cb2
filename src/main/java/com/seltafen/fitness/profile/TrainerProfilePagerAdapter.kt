package com.seltafen.fitness.profile

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.seltafen.repository.data.TemplateItem

class TrainerProfilePagerAdapter(fragmentActivity: FragmentActivity, val items: List<TemplateItem>?) : FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int {
        // A null list is treated as empty.
        return items?.size ?: 0
    }

    override fun createFragment(position: Int): Fragment {
        // A missing item gives a null url to the image fragment.
        val url = items?.getOrNull(position)?.url
        return TrainerImageFragment.instance(url)
    }
}
