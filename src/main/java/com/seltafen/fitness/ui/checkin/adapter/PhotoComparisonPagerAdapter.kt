/*
 * Feeds a fragment pager with one ComparisonPhotoFragment for each photo index where the before or
 * after list has photoData. getCount rebuilds the page-to-index map through getSize, and getItem
 * reads that map, so getItem depends on getCount having run against the current hashMap.
 */
package com.seltafen.fitness.ui.checkin.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.seltafen.fitness.modules.checkin.models.ComparePhotosModel
import com.seltafen.fitness.ui.progress.comparison.ComparisonPhotoFragment

class PhotoComparisonPagerAdapter(
    private val source: Int,
    fragmentManager: FragmentManager,
    private var hashMap: HashMap<String, ComparePhotosModel>
) :
    FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val indexMapping: HashMap<Int, Int> = HashMap()
    private var size = 0

    override fun getItem(position: Int): Fragment {
        return ComparisonPhotoFragment.newInstance(
            indexMapping[position]!!,
            source,
            hashMap
        )
    }

    override fun getCount(): Int {
        return getSize()
    }

    // Counts the indices that have a before or after photo and maps each page to its photo index
    fun getSize(): Int {
        size = 0
        // Only the length of the before list bounds the loop, so after photos past that length get
        // no page.
        val photosBefore = hashMap["before"]?.imageList?.size ?: 0
        for (i in 0 until photosBefore) {
            val photoBefore = hashMap["before"]?.imageList?.getOrNull(i)?.photoData
            val photoAfter = hashMap["after"]?.imageList?.getOrNull(i)?.photoData
            if (photoBefore != null || photoAfter != null) {
                // Pages are packed with no gaps: if index 1 is empty on both sides, page 0 maps to
                // index 0 and page 1 maps to index 2.
                indexMapping[size] = i
                size++
            }
        }
        return size
    }
}
