/*
 * Wraps a User record with its remote path and id, and derives from it the plan status, user type,
 * explore feature flags and calendar settings that other code reads. Plan status combines the
 * active plan held locally by PlanRepository with the user's purchase, end date and server-side
 * plan status, and the explore lock and purchase checks build on it. Feature settings come from
 * the user's overrides when present, otherwise from the trainer's configuration in
 * TrainerRepository. Several explore methods read UserRepository's current user rather than this
 * instance, so their results depend on which user is current.
 */
package com.seltafen.repository.components

import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.repository.core.ConfigRepository
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreConfig
import com.seltafen.repository.data.ExploreTabType
import com.seltafen.repository.data.PackPaymentMode
import com.seltafen.repository.data.PlanState
import com.seltafen.repository.data.User
import com.seltafen.repository.data.UserStateType
import com.seltafen.repository.data.pageableDuration

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap

import org.json.JSONObject

class UserWrap(private val _path: String, private val _id: String, val user: User) : Wrap {
    override fun getId() = _id
    override fun getRemotePath() = _path
    override fun toJSON(): JSONObject = TODO("Not yet implemented")
    override fun toHashMap(): HashMap<String, Any> = TODO("Not yet implemented")
    override fun toDataObject() = user

    /**
     * An empty plan id counts as no plan, the same as null.
     */
    fun hasActivePlan() = !user.aplan.isNullOrEmpty()

    /**
     * Segments are joined with "/": a wrap at path P gives P/plans for PLANS, and
     * documentOfCollection appends "/" and the id after that.
     */
    fun subCollection(sc: SubCollections) = getRemotePath() + "/" + sc.value

    fun documentOfCollection(sc: SubCollections, id: String) = subCollection(sc) + "/" + id

    /**
     * Null when the user has no active plan id; otherwise the path of that plan's document under
     * the plans sub-collection.
     */
    fun activePlanReference() = user.aplan?.run { documentOfCollection(SubCollections.PLANS, this) }

    fun getUnitSystemName(): String {
        // Falls back to "Metric" when the user has no unit system or the unit config yields no
        // display name for it.
        return user.unitSystem?.run { ConfigRepository.getUnitConfig()?.displayName(this) } ?: "Metric"
    }

    /**
     * Elvis binds tighter than &&, so this is true only when the upsell flag is true and the user
     * has no active plan id.
     */
    fun shouldUpsell(): Boolean = user.upsell ?: false && user.aplan.isNullOrEmpty()

    fun isOnboardingComplete() = user.isOnboardingComplete

    /**
     * Local plan data wins over the server-side status; the later branches run only when no active
     * plan is held locally.
     */
    fun planState(): PlanState {
        var state = PlanState.Inactive

        // If there is an active plan kept locally, give preference to that
        if (PlanRepository.getActivePlan() != null) {
            val activePlan = PlanRepository.getActivePlan()!!
            var endDate: Int? = 0
            // A yyyyMMdd string read as an integer sorts in calendar order, so end and current
            // dates compare as plain numbers; an unparsable current date becomes 0.
            val currentDate = DateHelper.getCurrentDate("yyyyMMdd").toIntOrNull() ?: 0
            state = activePlan.internalPlanState()
            // For subscription packs the plan's own state stands; for any other mode it is checked
            // against the user's end date.
            if (user.currPurchase?.pack?.mode != PackPaymentMode.SUBSCRIPTION.value) {
                endDate = user.endDate?.toIntOrNull()
                state =
                    if (state == PlanState.Activated && endDate != null && endDate >= currentDate) {
                        PlanState.Activated
                    } else if (state == PlanState.Inactive) {
                        PlanState.Activated
                    } else {
                        PlanState.Expired
                    }
            }
        } else if (user.current_plan_status == PlanState.Expired.value) {
            // A server-marked expiry may still come back as InGrace from the grace check.
            state = checkInGraceStatus(PlanState.Expired)
        } else if (user.currPurchase != null || user.plan_assign != null) {
            // A purchase or assigned plan without a local plan leaves the user Inactive, with no
            // grace check.
            state = PlanState.Inactive
        } else {
            state = checkInGraceStatus(PlanState.ShouldPurchase)
        }
        return state
    }


    /**
     * Maps the server plan status to a type, unknown values falling to INACTIVE, then replaces it
     * with LEAD whenever aplan is null; an empty aplan keeps the mapped type.
     */
    fun userType(): UserStateType {
        return user.run {
            if (current_plan_status == PlanState.Inactive.value) UserStateType.INACTIVE
            else if (current_plan_status == PlanState.Expired.value) UserStateType.EXPIRED
            else if (current_plan_status == PlanState.Activated.value) UserStateType.ACTIVE
            else UserStateType.INACTIVE
        }.run {
            if (user.aplan == null) UserStateType.LEAD
            else this
        }
    }

    /**
     * Reads the repository's current user, not this wrap. A purchased pack id wins with type 0;
     * otherwise an assigned plan's pack id comes with type 1; with neither, both parts are null.
     */
    fun getExploreApiQueries(): Pair<String?, Int?> {
        val packId = UserRepository.getCurrentUser()?.user?.currPurchase?.pack?.pack_id
        val planAssignId = UserRepository.getCurrentUser()?.user?.plan_assign?.pack?.pack_id
        var type: Int? = null
        if (packId != null || planAssignId != null) {
            if (packId != null) type = 0
            else if (planAssignId != null) type = 1
            return Pair(packId ?: planAssignId, type)
        }
        return Pair(null, null)
    }

    /**
     * Returns status unchanged unless a local active plan exists, a positive grace period is
     * configured and the grace end is still ahead.
     */
    private fun checkInGraceStatus(status: PlanState): PlanState {
        var graceStatus = status
        // A plan still inside the trainer's grace period counts as in grace
        if (PlanRepository.getActivePlan() != null) {
            val currentDate = SimpleDateFormat("yyyyMMdd").format(Date())
            var graceDays = TrainerRepository.getTrainer()?.trainer?.appConfig?.planGracePeriod ?: 0
            val graceDay = PlanRepository.getActivePlan()?.run {
                // Grace end is the start date plus the pageable length plus the grace days; for a
                // 28-day plan with 3 grace days it falls 31 days after the start. A null start
                // date throws here.
                val graceDate = DateHelper.addDays(
                    plan.startDate!!,
                    pageableDuration(plan) + graceDays
                )
                // Today is parsed back from its yyyyMMdd form, and the grace end must be strictly
                // later than that.
                if (graceDays > 0 && graceDate.time > DateHelper.getDate(currentDate, "yyyyMMdd").time) {
                    PlanState.InGrace
                } else {
                    status
                }
            }
            if (graceDay != null) {
                graceStatus = graceDay
            }
        }
        return graceStatus
    }

    fun isExploreLocked(): Boolean {
        // Locked for every state except Activated, including InGrace.
        val state = planState()
        return state != PlanState.Activated
    }

    fun showExplorePurchase(): Boolean {
        val state = planState()
        // Purchase is offered for Expired, InGrace and ShouldPurchase states, but not for
        // Activated or Inactive.
        return state != PlanState.Activated && state != PlanState.Inactive
    }

    /**
     * Null when there is no explore config or it has no entry for key; otherwise whether that
     * entry is enabled for the current user's pack id.
     */
    fun isExploreBookmarkEnabled(key: String): Boolean? {
        var isEnabled: Boolean? = null
        val apiQuery = UserRepository.getCurrentUser()?.getExploreApiQueries()?.first
        getExploreConfig()?.let {
            isEnabled = it[key]?.enabledWithPack(apiQuery)
        }
        return isEnabled
    }


    fun isExploreEnabled(): Boolean {
        val apiQuery = UserRepository.getCurrentUser()?.getExploreApiQueries()?.first
        val isTrialWorkoutEnable = getExploreConfig()?.get(ExploreTabType.WORKOUT.value)?.enabledWithPack(apiQuery) ?: false
        val isNutritionEnable = getExploreConfig()?.get(ExploreTabType.NUTRITION.value)?.enabledWithPack(apiQuery) ?: false
        val isResourcesEnabled = getExploreConfig()?.get(ExploreTabType.RESOURCES.value)?.enabledWithPack(apiQuery) ?: false
        // Explore counts as on when any one of the workout, nutrition or resources tabs is enabled
        // for the pack; a missing tab counts as disabled.
        return isTrialWorkoutEnable || isNutritionEnable || isResourcesEnabled
    }

    fun isExploreNutritionEnabled(): Boolean {
        val apiQuery = UserRepository.getCurrentUser()?.getExploreApiQueries()?.first
        return getExploreConfig()?.get(ExploreTabType.NUTRITION.value)?.enabledWithPack(apiQuery) ?: false
    }

    fun isResourceEnabledForProfile(): ExploreConfig? {
        return getExploreConfig()?.get(ExploreTabType.RESOURCES.value)?.run {
            val apiQueries = UserRepository.getCurrentUser()?.getExploreApiQueries()?.first
            // This return leaves the whole function from inside run, handing back the resources
            // config only when it is marked for the profile and enabled for the pack.
            return if (this.`in_profile` == true && isConfigEnabledForPack(apiQueries)) {
                this
            } else {
                null
            }
        }
    }

    /**
     * A missing flag counts as true, so only an explicit false hides the popup.
     */
    fun showWearableConnectPopup(): Boolean = user.remind_wearable_connect != false

    fun isScheduleWeekCombineEnabled(): Boolean = getExploreSettings()?.sch_combine_weeks ?: false

    fun isScheduleDayTagEnabled(): Boolean = getExploreSettings()?.shows_day_tag ?: false

    fun isScheduleDayTagContinuous(): Boolean = getExploreSettings()?.cont_day_count ?: false

    fun showHomeWorkoutCard(): Boolean = getExploreSettings()?.wo_select ?: false

    /**
     * Unlike the other explore settings, this one defaults to true when unset.
     */
    fun shouldExploreUnwrapAlts(): Boolean = getExploreSettings()?.unwraps_alts ?: true

    fun showHomeScheduleCard(): Boolean = getExploreSettings()?.sc_select ?: false

    fun quickScheduleEnabled(): Boolean = getExploreSettings()?.sc_quick ?: false

    fun showsNextScheduleInfo(): Boolean = getExploreSettings()?.next_sc_info ?: false

    fun isWorkoutOffsetScheduleEnabled(): Boolean = getExploreSettings()?.wo_schedule_offset ?: false

    fun isMealOffsetScheduleEnabled(): Boolean = getExploreSettings()?.meal_schedule_offset ?: false

    fun isMacroExploreEnabled(): Boolean = getExploreSettings()?.macroExplore ?: false

    fun showCalculatedCaloriesExplore(): Boolean = getExploreSettings()?.hideCalMacroExplore ?: false

    fun getExploreMainWorkoutDuration() = getExploreSettings()?.main_workout_duration

    fun getExploreHomeRailType() = getExploreSettings()?.home_rail

    fun getExploreHomeTrialWoCtaConfig() = getExploreSettings()?.home_trial_wo_cta

    /**
     * In this and the next getters an override object replaces the trainer's value as a whole; the
     * two are never merged.
     */
    fun getExploreConfig() =
        user.overrides?.exploreConfig ?: TrainerRepository.getTrainer()?.trainer?.explore_config

    fun getExploreSettings() =
        user.overrides?.explore_settings ?: TrainerRepository.getTrainer()?.trainer?.explore_settings

    fun getCalConfig() =
        user.overrides?.calConfig ?: TrainerRepository.getTrainer()?.trainer?.calConfig

    fun getDmIsSupportChannel() =
        user.overrides?.dm_is_support_channel ?: TrainerRepository.getTrainer()?.trainer?.chatConfig?.dm_is_support_channel

    fun getHomeWeekdayStartValue(): Int {
        // With no configured week start, an empty name is passed along with the device locale's
        // first weekday.
        return DateHelper.dayFromStringToInt(getCalConfig()?.weekStarts ?: "", Calendar.getInstance().firstDayOfWeek)
    }

    /**
     * Days from the configured week start forward to the active plan's start weekday, within 0 to
     * 6; a Monday week start (2) with a Sunday plan start (1) gives -1, wrapped to 6. Returns 0
     * without an active plan.
     */
    fun getHomeWeekdayStartOffsetValue(): Int {
        val weekdayStartValue = getHomeWeekdayStartValue()
        val calendarStart = PlanRepository.getActivePlan()?.run {
            val calendar = Calendar.getInstance()
            // A null plan start date throws here.
            calendar.time = DateHelper.getDate(plan.startDate!!, "yyyyMMdd")
            calendar.get(Calendar.DAY_OF_WEEK)
        } ?: return 0

        if (calendarStart != weekdayStartValue) {
            val offset = calendarStart - weekdayStartValue
            return if (offset < 0) 7 + offset else offset
        } else {
            return 0
        }

    }


    /**
     * Each value is the path segment that subCollection appends for that sub-collection.
     */
    enum class SubCollections(val value: String) {
        ORDERS("order"),
        CHECK_INS("checkins"),
        DAYWISE("daywise"),
        MESSAGES("messages"),
        MISC("misc"),
        PCTOKENS("pctokens"),
        FOOD_ITEMS("foodItems"),
        APP_INFO("app_info"),
        PLANS("plans")
    }
}
