package com.seltafen.fitness.views

import androidx.viewpager2.widget.ViewPager2

/**
 * Makes a ViewPager2 wrap around: swiping past the last page shows the first, and swiping back
 * from the first shows the last.
 */
class CircularViewPagerHandler(private val viewPager: ViewPager2) : ViewPager2.OnPageChangeCallback() {

    private var currentPosition = 0
    private var previousState = ViewPager2.SCROLL_STATE_IDLE

    override fun onPageSelected(position: Int) {
        currentPosition = position
    }

    override fun onPageScrollStateChanged(state: Int) {
        // A drag that ends without settling on a page was a drag past an edge.
        if (state == ViewPager2.SCROLL_STATE_IDLE && previousState == ViewPager2.SCROLL_STATE_DRAGGING) {
            val lastPosition = (viewPager.adapter?.itemCount ?: 0) - 1
            if (lastPosition > 0) {
                if (currentPosition == lastPosition) viewPager.setCurrentItem(0, false)
                else if (currentPosition == 0) viewPager.setCurrentItem(lastPosition, false)
            }
        }
        previousState = state
    }
}
