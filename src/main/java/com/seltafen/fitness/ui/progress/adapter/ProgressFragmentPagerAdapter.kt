/*
 * Pages through a photo list fixed at construction and builds a single-image fragment for each
 * photo.
 */
package com.seltafen.fitness.ui.progress.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.seltafen.fitness.modules.checkin.models.PhotoModel
import com.seltafen.fitness.ui.checkin.view.CheckInSingleImageFragment

/**
 * A check-in's photos, one full-screen page each.
 */
class ProgressFragmentPagerAdapter(
    private val imagesList: List<PhotoModel>,
    fragmentManager: FragmentManager
) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed; the state
     * adapter may destroy off-screen pages and call getItem again later.
     */
    override fun getItem(position: Int): Fragment = CheckInSingleImageFragment.newInstance(imagesList[position])

    override fun getCount(): Int = imagesList.size
}
