/*
 * Supplies one CalendarFragment per week page to a ViewPager and builds each page's CalendarData
 * from its position. A page starts position * 7 days after calendarStartDate. Its dot colours are
 * a seven-entry slice of dotList. Fragments made in getItem are kept by position in calendarFrag,
 * so getCalendarFragment returns one only after getItem has run for that index, and null before.
 */
package com.seltafen.fitness.modules.home.calendar.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.seltafen.fitness.modules.home.calendar.CalendarDayColors
import com.seltafen.fitness.modules.home.calendar.fragment.CalendarData
import com.seltafen.fitness.modules.home.calendar.fragment.CalendarFragment
import com.seltafen.fitness.support.helper.addDays

import java.util.Date

class PagerAdapter(
    private val weekAlignOffset: Int,
    private val calendarStartDate: Date,
    private val startDate: Date,
    private val days: Int,
    private val dotList: List<Int>?,
    fm: FragmentManager
) :
    FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private var calendarFrag: HashMap<Int, CalendarFragment> = HashMap()

    override fun getItem(position: Int): Fragment {

        val calendarFragment = CalendarFragment.newInstance(getData(position))
        calendarFrag[position] = calendarFragment

        return calendarFragment
    }

    override fun getCount(): Int {
        // Rounds up to whole weeks, e.g. days = 10 and weekAlignOffset = 3 give 13 / 7.0 = 1.857,
        // so 2 pages.
        return Math.ceil(((days + weekAlignOffset) / 7.0)).toInt()
    }

    fun getData(position: Int): CalendarData {
        val dotColor = mutableListOf<Int>()
        val finalEndDate =
            addDays(startDate, days)

        // This local shadows the startDate property, which is reached below only as
        // this.startDate.
        val startDate = addDays(calendarStartDate, position * 7)
        val endDate = addDays(startDate, 7)


        // Weeks without dot data are shown as having no workout
        if (dotList != null) {
            // A slice is taken only when a full week fits. With a 10-entry list, position 1 needs
            // entries 7 to 13, and 14 > 10, so all seven days get NO_WORKOUT.
            if (dotList.isEmpty() || ((position * 7) + 7 > dotList.size)) {
                for (index in 0 until 7) {
                    dotColor.add(CalendarDayColors.NO_WORKOUT.ordinal)
                }
            } else {
                dotColor.addAll(dotList.subList((position * 7), (position * 7) + 7))
            }
        } else {
            for (index in 0 until 7) {
                dotColor.add(CalendarDayColors.NO_WORKOUT.ordinal)
            }
        }


        return CalendarData(
            this.startDate,
            startDate,
            endDate,
            finalEndDate,
            dotColor
        )
    }

    fun getCalendarFragment(index: Int): CalendarFragment? {
        return calendarFrag[index]
    }
}
