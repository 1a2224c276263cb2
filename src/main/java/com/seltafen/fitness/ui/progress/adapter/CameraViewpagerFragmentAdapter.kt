package com.seltafen.fitness.ui.progress.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.seltafen.fitness.modules.progress.view.camera.fragment.AbstractBodyFragment
import com.seltafen.fitness.ui.progress.camera.BackBodyFragment
import com.seltafen.fitness.ui.progress.camera.FrontBodyFragment
import com.seltafen.fitness.ui.progress.camera.SideBodyFragment

/**
 * The front, side and back pages of the camera, each showing the body outline or the photo taken.
 */
class CameraViewpagerFragmentAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) :
    FragmentStateAdapter(fragmentManager, lifecycle) {

    private val fragments: List<AbstractBodyFragment> =
        listOf(FrontBodyFragment(), SideBodyFragment(), BackBodyFragment())

    override fun getItemCount(): Int = fragments.size

    override fun createFragment(position: Int): Fragment = fragments[position]

    /**
     * Shows or hides the outline on the pages without a photo.
     */
    fun toggleGrid(gridVisible: Boolean, clickedEntries: BooleanArray) {
        fragments.forEachIndexed { index, fragment ->
            if (!clickedEntries[index]) fragment.toggleGrid(gridVisible)
        }
    }

    fun setGender(gender: String?) {
        fragments.forEach { it.gender = gender ?: "" }
    }

    /**
     * Puts the outline back in place of the photo of a page.
     */
    fun retake(index: Int) {
        fragments[index].updateView()
    }
}
