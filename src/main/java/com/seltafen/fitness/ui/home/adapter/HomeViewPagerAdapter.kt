/*
 * Feeds a FragmentStatePagerAdapter with one HomeFragment per plan day, and only the shown
 * fragment is resumed. setData stores the day count, week documents and limits, then refreshes.
 * getItem maps a position to its week and decides whether that day's data may be shown.
 */
package com.seltafen.fitness.ui.home.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.seltafen.fitness.ui.home.cardView.HomeFragment
import com.google.firebase.firestore.DocumentReference

/**
 * One page per plan day. Days in weeks after the current week plus weekTagLimit - 1 are shown as
 * not available yet, unless showAllWeeks.
 */
class HomeViewPagerAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var days = 0
    private var weeks: List<DocumentReference> = emptyList()
    private var currentDayIndex = 0
    private var showAllWeeks = false
    private var weekTagLimit = 0

    fun setData(
        days: Int,
        weeks: List<DocumentReference>,
        currentDayIndex: Int,
        showAllWeeks: Boolean,
        weekTagLimit: Int
    ) {
        this.days = days
        this.weeks = weeks
        this.currentDayIndex = currentDayIndex
        this.showAllWeeks = showAllWeeks
        this.weekTagLimit = weekTagLimit
        notifyDataSetChanged()
    }

    override fun getCount(): Int = days

    override fun getItem(position: Int): Fragment {
        val week = position / 7
        // With currentDayIndex 9 (week 1) and weekTagLimit 2, weeks 0 to 2 show data, so position
        // 21 (week 3) does not.
        val shouldShowData = showAllWeeks || week < currentDayIndex / 7 + weekTagLimit
        // A week with no document is passed an empty id.
        return HomeFragment.newInstance(weeks.getOrNull(week)?.id ?: "", position, shouldShowData)
    }
}
