/*
 * Builds the list of date-range tabs for the progress stats pager from the user's active plan and
 * publishes it through LiveData. Calling setRangeType stores the type and starts a background job.
 * The job reads the plan and user from the repositories, works out the plan's start day and
 * length, and passes them to the weekly or monthly builder. Each tab holds yyyyMMdd start and end
 * dates, and no tab starts after today. Null is posted instead of a list when there is no active
 * plan, the user's plan status is inactive, or the plan starts in the future.
 */
package com.seltafen.fitness.modules.progress.viewmodel

import android.app.Application
import android.os.Build

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.seltafen.fitness.support.extension.CalendarExtension
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.PlanState
import com.seltafen.repository.data.preferredPlanDuration

import java.time.LocalDate
import java.time.Period
import java.util.Calendar

import kotlin.math.abs
import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class StatsPagerViewModel(val app: Application) : BaseScopeViewModel(app) {
    /**
     * Selected range type; the background job reads it to pick a builder, and the weekly builder
     * uses it for tab titles.
     */
    private var mStatsRangeType: StatsRangeType = StatsRangeType.STATS_WEEKLY
    /**
     * Latest range computation, kept so that a new request can cancel it first.
     */
    private var mRangeJob: Job? = null
    //live data
    val mStatsDateRange: MutableLiveData<List<StatsTabModel>> = MutableLiveData()

    val rangeType: StatsRangeType
        get() = mStatsRangeType

    /**
     * Every call recomputes, even when the type equals the current one.
     */
    fun setRangeType(type: StatsRangeType) {
        mStatsRangeType = type
        getStatsRangeData()
    }

    private fun getStatsRangeData() {
        // Cancels any earlier computation so that an older result cannot be posted after a newer
        // request.
        mRangeJob?.cancel()
        mRangeJob = viewModelScope.launch(Dispatchers.IO) {
            val plan = PlanRepository.getActivePlan()?.plan ?: run {
                mStatsDateRange.postValue(null)
                return@launch
            }

            if (UserRepository.getCurrentUser()?.user?.current_plan_status == PlanState.Inactive.value) {
                mStatsDateRange.postValue(null)
                return@launch
            }

            // tstart takes precedence over startDate when it is non-empty; both are parsed as
            // yyyyMMdd.
            val planStatCal = Calendar.getInstance().apply {
                time = DateHelper.getDate(
                    if (plan.tstart.isNullOrEmpty())
                        plan.startDate.orEmpty() else plan.tstart.orEmpty(),
                    "yyyyMMdd"
                )
            }

            if (planStatCal.after(Calendar.getInstance())) {
                mStatsDateRange.postValue(null)
                return@launch
            }

            var totalDuration =
                 PlanRepository.getActivePlan()?.plan?.preferredPlanDuration() ?: 0

            // When tstart is set, the day difference DateHelper reports between startDate and
            // tstart is added to the plan length.
            if (!plan.tstart.isNullOrEmpty())
                totalDuration +=
                    DateHelper.getDaysDifference(plan.startDate, plan.tstart, "yyyyMMdd")

            val statsList = if (mStatsRangeType == StatsRangeType.STATS_WEEKLY) {
                determineWeeklyRangeList(planStatCal, totalDuration)
            } else {
                determineMonthlyRangeList(planStatCal, totalDuration)
            }
            // Returns early if the job was cancelled during the build, so a superseded list is
            // never posted.
            ensureActive()
            mStatsDateRange.postValue(statsList)

        }
    }

    /**
     * Splits the plan span into calendar-month tabs. The first tab runs from the plan start and
     * later tabs from the 1st of each month; each ends on the month's last day, clipped to the
     * plan end and to today. For a Jan 10 start with 30 days, the tabs are Jan 10 to Jan 31 and
     * Feb 1 to Feb 8, if today is past Feb 8.
     */
    private fun determineMonthlyRangeList(
        planStatCal: Calendar,
        totalDuration: Int
    ): List<StatsTabModel> {
        val rangeList = ArrayList<StatsTabModel>()
        val endCal = Calendar.getInstance().apply {
            time = planStatCal.time
        }
        val loopStartCal = Calendar.getInstance().apply {
            time = planStatCal.time
        }

        // The plan end is the start plus totalDuration - 1 days, so the start day counts as day
        // one.
        CalendarExtension.addField(
            endCal,
            Calendar.DAY_OF_MONTH,
            totalDuration - 1
        )

        val diff = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val startDate = LocalDate.of(
                planStatCal.get(Calendar.YEAR), planStatCal
                    .get(Calendar.MONTH) + 1, planStatCal.get(Calendar.DAY_OF_MONTH)
            )
            val endDate = LocalDate.of(
                endCal.get(Calendar.YEAR),
                endCal.get(Calendar.MONTH) + 1, endCal.get(Calendar.DAY_OF_MONTH)
            )
            val period: Period = Period.between(startDate, endDate)
            // Counts calendar months from the start month to the end month. Jan 10 to Feb 8
            // gives diff 1, so the loop yields two tabs.
            (endDate.year - startDate.year) * 12 + endDate.monthValue - startDate.monthValue
        } else if (endCal[Calendar.YEAR] != planStatCal[Calendar.YEAR]) {//crossing year
            val yearDiff = (endCal[Calendar.YEAR] - planStatCal[Calendar.YEAR])
            val monthDiff =
                abs(planStatCal.get(Calendar.MONTH) - abs(yearDiff) * 11)
            endCal[Calendar.MONTH] + 1 + monthDiff
        } else abs(endCal[Calendar.MONTH] - planStatCal[Calendar.MONTH])

        for (month in 0..diff) {
            val startMonthCal = Calendar.getInstance().apply { time = planStatCal.time }

            // The first tab keeps the plan start day; later tabs begin on the 1st of their month.
            if (month > 0) {
                val calendar =
                    CalendarExtension.addField(startMonthCal, Calendar.MONTH, month)
                CalendarExtension.setField(calendar, Calendar.DAY_OF_MONTH, 1)

                loopStartCal.time = calendar.time
            }
            // Stops at the first month that starts after today, because every later month starts
            // later still.
            if (loopStartCal.after(Calendar.getInstance())) {
                break
            }
            //count day of month
            val monthDays = loopStartCal.getActualMaximum(Calendar.DATE)

            // Advances to the month's last day: day 10 of a 31-day month moves forward 21 days to
            // day 31.
            val endMonthCal = Calendar.getInstance().apply {
                time = loopStartCal.time
                CalendarExtension.addField(
                    this,
                    Calendar.DAY_OF_MONTH,
                    monthDays - loopStartCal.get(Calendar.DAY_OF_MONTH)
                )
                if (this.after(endCal))
                    time = endCal.time
            }
            val startDate =
                DateHelper.parseDate(loopStartCal.time, "yyyyMMdd")
            var endDate = DateHelper.parseDate(endMonthCal.time, "yyyyMMdd")

            val currentDateTime =
                DateHelper.parseDate(Calendar.getInstance().time, "yyyyMMdd")
            // Fixed-width yyyyMMdd strings compare correctly as integers; if either string fails
            // to parse, the end date is left unchanged.
            if (endDate?.toIntOrNull() != null && currentDateTime?.toIntOrNull() != null) {
                if (endDate.toInt() > currentDateTime.toInt())
                    endDate = currentDateTime
            }

            rangeList.add(
                StatsTabModel(
                    StatsRangeType.STATS_MONTHLY, "",
                    startDate.orEmpty(), endDate.orEmpty()
                )
            )
        }

        return rangeList
    }

    /**
     * Splits the plan into seven-day tabs, counted from the plan start moved back by the user's
     * weekday start offset; the offset applies only when the plan has no tstart. There are
     * ceil((totalDuration + offset) / 7) tabs: 28 days with offset 3 gives ceil(31 / 7) = 5 tabs,
     * indices 0 to 4.
     */
    private fun determineWeeklyRangeList(
        planStatCal: Calendar,
        totalDuration: Int
    ): List<StatsTabModel> {

        val calStartDay =
            if (PlanRepository.getActivePlan()?.plan?.tstart.isNullOrEmpty())
                (UserRepository.getCurrentUser()?.getHomeWeekdayStartOffsetValue() ?: 0).toInt()
            else 0


        val startCal = Calendar.getInstance().apply {
            time = planStatCal.time
            CalendarExtension.addField(this, Calendar.DAY_OF_YEAR, -calStartDay)
        }
        val endCal = Calendar.getInstance().apply {
            time = planStatCal.time
            CalendarExtension.addField(this, Calendar.DAY_OF_MONTH, max(0, totalDuration - 1))
        }

        val rangeList = ArrayList<StatsTabModel>()
        val noOfWeek = Math.ceil(((totalDuration + calStartDay).toDouble() / 7)).toInt() - 1
        //including current week
        for (week in 0..noOfWeek) {
            val weekFirstCal = Calendar.getInstance().apply {
                time = startCal.time
                CalendarExtension.addField(this, Calendar.DAY_OF_MONTH, week * 7)
            }

            if (weekFirstCal.after(Calendar.getInstance()))
                break //as no data exist more than this point
            val weekLastCal =
                Calendar.getInstance().apply {
                    time =
                        weekFirstCal.time
                }

            // Holds the day six days after the week's first day; after clipping to today and to
            // the plan end, it becomes the tab's end date.
            var startDateOfWeekForDisplay = DateHelper
                .parseDate(
                    CalendarExtension.addField(weekLastCal, Calendar.DAY_OF_MONTH, 6).time,
                    "yyyyMMdd"
                )
            // The offset can move the first week before the plan start, so that week's start is
            // clipped to the plan start.
            var startDate =
                if (weekFirstCal.before(planStatCal))
                    DateHelper.parseDate(planStatCal.time, "yyyyMMdd")
                else DateHelper.parseDate(weekFirstCal.time, "yyyyMMdd")
            val currentDate = DateHelper.parseDate(Calendar.getInstance().time, "yyyyMMdd")

            val endDate = DateHelper.parseDate(endCal.time, "yyyyMMdd")
            //As date for Weekly range should be less than or equal to current date
            if (startDateOfWeekForDisplay?.toIntOrNull() != null && currentDate?.toIntOrNull() != null)
                if (startDateOfWeekForDisplay.toInt() > currentDate.toInt())
                    startDateOfWeekForDisplay = currentDate

            //As date for Weekly range should be less than or equal to endCal date
            if (startDateOfWeekForDisplay?.toIntOrNull() != null && endDate?.toIntOrNull() != null)
                if (startDateOfWeekForDisplay.toInt() > endDate.toInt())
                    startDateOfWeekForDisplay = endDate

            // Titles join the selected type's display value with a 1-based week number.
            rangeList.add(
                StatsTabModel(
                    StatsRangeType.STATS_WEEKLY,
                    (mStatsRangeType.displayValue + " " + (week + 1)),
                    startDate ?: "", startDateOfWeekForDisplay ?: ""
                )
            )
        }

        return rangeList
    }
}
