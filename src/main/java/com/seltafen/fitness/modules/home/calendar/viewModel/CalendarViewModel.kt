package com.seltafen.fitness.modules.home.calendar.viewModel

import android.app.Application
import com.seltafen.fitness.modules.home.calendar.CalendarDateCell
import com.seltafen.fitness.modules.home.calendar.CalendarDateModel
import com.seltafen.fitness.modules.home.calendar.fragment.CalendarData
import com.seltafen.fitness.support.extension.CalendarExtension
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import java.util.Calendar
import java.util.Locale

/**
 * ViewModel responsible for generating the calendar UI.
 *
 * This ViewModel prepares a list of [CalendarDateCell] items representing each date within the
 * program duration. It also determines the index of the currently selected date,
 * enabling proper UI interaction in the calendar view.
 *
 * The calendar generation process involves:
 * - Validating calendar data
 * - Iterating through each date from program start to end
 * - Marking selected dates based on user interaction
 * - Highlighting dates that fall within the plan period
 */
class CalendarViewModel(val app: Application) : BaseScopeViewModel(app) {

    /**
     * Holds -1 whenever no generated cell matches the stored selected date, and is reset on every
     * call.
     */
    var selectedIndex = -1
    //region Calendar Cell Generation
    /**
     * Generates calendar cells for each date between the program's start date and end date.
     *
     * This function iterates over the range defined in [calendarData] and constructs a list
     * of [CalendarDateCell] objects.
     *
     *
     * Each generated [CalendarDateCell] contains:
     * - the formatted date
     * - whether the date is selected by the user
     * - whether the date falls within the plan period
     * - how many workouts are associated with the date
     *
     * It also keeps track of the index of the currently selected date.
     *
     * @param calendarData The data containing program dates, plan interval and per-day dot counts.
     * @return A list of [Cell] objects representing each day in the visible program calendar.
     */
    fun getCellList(calendarData: CalendarData?): List<Cell> {
        var index = -1
        // Reset before the null check, so a null input cannot leave an index from an earlier list.
        selectedIndex = -1

        val cellList = mutableListOf<Cell>()

        if (calendarData == null) return cellList


        val startCal = Calendar.getInstance(Locale.getDefault())
        val endCal = Calendar.getInstance(Locale.getDefault())

        startCal.time = calendarData.startDate
        endCal.time = calendarData.endDate

        // Both ends go to midnight so the loop steps whole days. The end date is exclusive: start
        // Mon 10:00 and end Thu 08:00 give Mon, Tue and Wed.
        DateHelper.setToMidnight(startCal)
        DateHelper.setToMidnight(endCal)

        while (startCal.time.time < endCal.time.time) {
            index++

            val date = startCal.time

            val strFormatCalendarWise = DateHelper.format("yyyyMMdd", date)
            // The selected date is compared as a yyyyMMdd string, so only the day has to match,
            // not the time.
            val selectedDate = CalendarExtension.selectedDate

            val isCurrentDate = selectedDate == strFormatCalendarWise
            var isSelected = false
            if (isCurrentDate) {
                isSelected = true
                selectedIndex = index
            }

            // Dot counts repeat every 7 cells from the start date, so cell 9 reads dotList[2].
            // dotList must hold at least 7 entries once the range spans a week.
            val plansCount = calendarData.dotList[index % 7]

            // Highlighting includes planStartDate and excludes planEndDate. Each cell's midnight
            // time is compared against the plan dates as they are.
            val cellData = CalendarDateCell(CalendarDateModel(date = strFormatCalendarWise,
                isSelected = isSelected,
                shouldHighlight = startCal.time.time < calendarData.planEndDate.time && calendarData.planStartDate.time <= startCal.time.time,
                workoutsCount = plansCount))
            cellList.add(cellData)
            startCal.add(Calendar.DATE, 1)
        }

        return cellList
    }
    //endregion


}
