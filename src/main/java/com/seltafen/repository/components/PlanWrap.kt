/*
 * Wraps a Plan together with its id and remote path, and works out schedule facts from the plan's
 * yyyyMMdd start and end dates and the current user's assigned_till date. getDayIndexForDate turns
 * a date into a day offset from the plan start. getActiveMaster, getActiveMealMaster and
 * getMasterInfoForDate then match that offset against master ranges, each running from start for
 * duration days. hasScheduleInFuture gates both active-master lookups, and nextScheduleStartsIn
 * builds on getActiveMaster. The lazily built scheduleMaster is the shared state, and it stays
 * null when the plan has no wom.
 */
package com.seltafen.repository.components

import com.seltafen.fitness.support.extension.CalendarExtension
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ActiveMasterInfo
import com.seltafen.repository.data.DateMasterInfo
import com.seltafen.repository.data.MasterInfo
import com.seltafen.repository.data.Plan
import com.seltafen.repository.data.PlanState
import com.seltafen.repository.data.ScheduleMaster
import com.seltafen.repository.data.planEndDate

import java.util.Calendar
import java.util.Date

import org.json.JSONObject

class PlanWrap(
    private val _id: String,
    private val _path: String,
    private val _plan: Plan
) :
    Wrap {

    override fun getId() = _id

    override fun getRemotePath() = _path

    fun getPlan() = _plan
    /**
     * The JvmName is needed because the default getter of a property named plan would have the
     * same JVM signature as getPlan().
     */
    val plan: Plan @JvmName("planValue") get() = _plan

    /**
     * Each value is a path segment appended under this plan's remote path.
     */
    enum class SubCollections(val value: String) {
        AGGREGATE("aggregate"),
        WEEKS("weeks")
    }

    // Only available when the plan has a workout master schedule
    private val scheduleMaster: ScheduleMaster? by lazy {
        // Built once, on first access; a missing mlm becomes an empty map, but a missing wom
        // leaves the whole schedule null.
        ScheduleMaster(getPlan().wom ?: return@lazy null, getPlan().mlm ?: HashMap())
    }

    /**
     * For example, a remote path of plans/p1 with WEEKS gives plans/p1/weeks, and
     * documentOfCollection then appends /docId.
     */
    fun subCollection(sc: SubCollections): String = remotePath.plus("/").plus(sc.value)
    fun documentOfCollection(sc: SubCollections, docId: String): String =
        subCollection(sc).plus("/").plus(docId)

    /**
     * The first element is the id of the master whose range covers today. The second is the next
     * master to start, with its start date, or null when there is none.
     */
    fun getActiveMaster(): Pair<String?, ActiveMasterInfo?> {
        if (!hasScheduleInFuture()) return Pair(null, null)
        val calToday = Calendar.getInstance()
        val calPlanEnd = Calendar.getInstance()
        calPlanEnd.time = DateHelper.parse("yyyyMMdd", getPlan().planEndDate())

        val calPlanStart = Calendar.getInstance()
        calPlanStart.time = DateHelper.parse("yyyyMMdd", getPlan().startDate)

        // Once the plan end has passed, nothing is reported unless the user's plan state is still
        // Activated.
        if (UserRepository.getCurrentUser()?.planState() != PlanState.Activated && calToday.after(
                calPlanEnd
            )
        )
            return Pair(null, null)

        val dayIndex: Int? = getDayIndexForDate(calToday.time)

        var loadingMaster: MasterInfo? = null
        var currentMaster: MasterInfo? = null

        // Before the plan starts, the first master is the one to start next. Inside the plan, with
        // masters at start 0 and 7, each 7 days long, day index 3 gives the first master as
        // current and the second as next. After the plan end, dayIndex is null and both stay null.
        when {
            calToday.before(calPlanStart) -> {
                loadingMaster = scheduleMaster?.masters?.getOrNull(0)
            }
            dayIndex != null -> {
                currentMaster = scheduleMaster?.masters?.firstOrNull {
                    dayIndex >= it.start && dayIndex < it.start + it.duration
                }
                loadingMaster = scheduleMaster?.masters?.firstOrNull {
                    dayIndex < it.start
                }
            }
        }
        // When no later master exists, only the current master's id is returned.
        loadingMaster ?: return Pair(currentMaster?.id, null)
        // The next start date is the plan start plus loadingMaster.start days, formatted as
        // yyyyMMdd; it is an empty string if formatting yields null.
        val calStartDate = CalendarExtension.addField(calPlanStart, Calendar.DAY_OF_YEAR, loadingMaster.start)
        return Pair(
            first = currentMaster?.id,
            second = ActiveMasterInfo(
                loadingMaster.id,
                DateHelper.parseDate(calStartDate.time, "yyyyMMdd") ?: ""
            )
        )
    }

    /**
     * Works the same way as getActiveMaster, but over mealMasters instead of masters.
     */
    fun getActiveMealMaster(): Pair<String?, ActiveMasterInfo?> {
        if (!hasScheduleInFuture()) return Pair(null, null)
        val calToday = Calendar.getInstance()
        val calPlanEnd = Calendar.getInstance()
        calPlanEnd.time = DateHelper.parse("yyyyMMdd", getPlan().planEndDate())

        val calPlanStart = Calendar.getInstance()
        calPlanStart.time = DateHelper.parse("yyyyMMdd", getPlan().startDate)
        val currentUser = UserRepository.getCurrentUser()
        if (currentUser?.planState() != PlanState.Activated && calToday.after(calPlanEnd))
            return Pair(null, null)

        val dayIndex: Int? = getDayIndexForDate(calToday.time)

        var loadingMaster: MasterInfo? = null
        var currentMaster: MasterInfo? = null

        when {
            calToday.before(calPlanStart) -> {
                loadingMaster = scheduleMaster?.mealMasters?.getOrNull(0)
            }
            dayIndex != null -> {
                currentMaster = scheduleMaster?.mealMasters?.firstOrNull {
                    dayIndex >= it.start && dayIndex < it.start + it.duration
                }
                loadingMaster = scheduleMaster?.mealMasters?.firstOrNull {
                    dayIndex < it.start
                }
            }
        }
        loadingMaster ?: return Pair(currentMaster?.id, null)
        val calStartDate = CalendarExtension.addField(calPlanStart, Calendar.DAY_OF_YEAR, loadingMaster.start)
        return Pair(
            first = currentMaster?.id,
            second = ActiveMasterInfo(
                loadingMaster.id,
                DateHelper.parseDate(calStartDate.time, "yyyyMMdd") ?: ""
            )
        )
    }

    // Day offset from the plan start, or null when the date lies outside the plan
    fun getDayIndexForDate(date: Date): Int? {
        val calPlanEnd = Calendar.getInstance()
        calPlanEnd.time = DateHelper.parse("yyyyMMdd", getPlan().planEndDate())

        val calPlanStart = Calendar.getInstance()
        calPlanStart.time = DateHelper.parse("yyyyMMdd", getPlan().startDate)

        val calDate = Calendar.getInstance()
        calDate.time = date
        // Strips the time of day, so both range checks compare calendar days against the parsed
        // plan dates.
        DateHelper.setToMidnight(calDate)

        if (calDate.before(calPlanStart)) return null
        if (calDate.after(calPlanEnd)) return null

        // Both dates are reformatted as yyyyMMdd strings before the day difference is taken.
        return DateHelper.getDaysDifference(
            DateHelper.parseDate(calDate.time, "yyyyMMdd"),
            DateHelper.parseDate(calPlanStart.time, "yyyyMMdd"),
            "yyyyMMdd"
        )
    }

    /**
     * True only when the user has an assigned_till, the plan has a start date, the plan starts no
     * later than assigned_till, and assigned_till is today or later.
     */
    fun hasScheduleInFuture(): Boolean {
        val assignedTill = UserRepository.getCurrentUser()?.user?.assigned_till
        if (assignedTill.isNullOrEmpty()) return false
        val planStartDate = getPlan().startDate
        if (planStartDate.isNullOrEmpty()) return false

        val assignedTillDate = Calendar.getInstance()
        assignedTillDate.time = DateHelper.parse("yyyyMMdd", assignedTill)

        val planStartDate1 = Calendar.getInstance()
        planStartDate1.time = DateHelper.parse("yyyyMMdd", getPlan().startDate)

        if (planStartDate1.after(assignedTillDate)) return false

        val today = Calendar.getInstance()
        DateHelper.setToMidnight(today)

        // The after() check is strict, so isToday is what covers an assigned_till equal to today's
        // midnight.
        return assignedTillDate.after(today) ||
                DateHelper.isToday(assignedTillDate.timeInMillis)
    }

    /**
     * Only an Activated user can see the card. Without an assignment or a plan start, the user's
     * own flag decides; otherwise the date must also lie after assigned_till.
     */
    fun homeScheduleCardEnabled(date: String?): Boolean {
        val currUser = UserRepository.getCurrentUser()
        val assignedTill = currUser?.user?.assigned_till
        if (currUser?.planState() != PlanState.Activated) return false
        if (assignedTill.isNullOrEmpty() || getPlan().startDate.isNullOrEmpty()) return currUser?.showHomeScheduleCard()
            ?: false
        if (date.isNullOrEmpty()) return false
        // A plain string comparison gives date order here because both values are same-length
        // yyyyMMdd strings.
        return date > assignedTill!! && (currUser?.showHomeScheduleCard() ?: false)
    }


    /**
     * For example, with a master at start 7 and offset 2, day index 10 maps to day 7 + ... of that
     * master, that is 10 − 7 + 2 = 5.
     */
    fun getMasterInfoForDate(date: Date): DateMasterInfo? {
        val dayIndex = getDayIndexForDate(date) ?: return null
        val masterInfo = scheduleMaster?.masters?.firstOrNull {
            dayIndex >= it.start && dayIndex < it.start + it.duration
        } ?: return null

        return DateMasterInfo(masterInfo.id, dayIndex - masterInfo.start + masterInfo.offset)
    }

    fun isDateUntilAssigned(date: Date): Boolean {
        val assignedTill = UserRepository.getCurrentUser()?.user?.assigned_till ?: return false
        val assignedTillDate = DateHelper.parse("yyyyMMdd", assignedTill)
        // The check is inclusive: a date exactly equal to the parsed assigned_till counts as
        // assigned.
        return date.before(assignedTillDate) || date == assignedTillDate
    }

    /**
     * Returns 0 unless the user setting is on, no schedule is currently running, a next schedule
     * exists, and the given date lies before that schedule's start.
     */
    fun nextScheduleStartsIn(date: String): Int {
        val userSettings = UserRepository.getCurrentUser()
        if (userSettings?.showsNextScheduleInfo() == true) {
            val pair = this.getActiveMaster()
            // Only counted when no schedule is currently running
            if (pair.first.isNullOrEmpty()) {
                val currDate = DateHelper.format("yyyyMMdd", Date())
                val startDateNextSchedule = pair.second?.startDate ?: return 0
                if (date < startDateNextSchedule) {
                    // The count runs from today, not from the given date.
                    return DateHelper.getDaysDifference(startDateNextSchedule, currDate, "yyyyMMdd")
                }
            }
        }
        return 0
    }

    /**
     * Any stored state string that matches none of the known values is treated as Inactive.
     */
    fun internalPlanState(): PlanState {
        return when {
            getPlan().planState == PlanState.Inactive.value -> PlanState.Inactive
            getPlan().planState == PlanState.Expired.value -> PlanState.Expired
            getPlan().planState == PlanState.Activated.value -> PlanState.Activated
            else -> PlanState.Inactive
        }
    }

    override fun toJSON(): JSONObject {
        TODO("Not yet implemented")
    }

    override fun toHashMap(): HashMap<String, Any> {
        TODO("Not yet implemented")
    }

    override fun toDataObject(): Any = getPlan()
}
