/*
 * Sends Firebase Analytics events, with or without default user and plan tags, and derives plan
 * timing values. Lazy values are read once at first use and then kept, while planDetails,
 * workoutId and planDayDiff are read again on each access; logging errors are printed, never
 * thrown.
 */
package com.seltafen.repository.util

import android.os.Bundle
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.core.WorkoutDayWiseRepository
import com.seltafen.repository.data.Plan
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import org.koin.core.KoinComponent
import org.koin.core.inject

object AnalyticsUtils : KoinComponent {
    internal val preference: AppPreference by inject()

    /**
     * Computed only on first read, so it keeps the week of that moment even if the day or active
     * plan changes later; with no plan the start date is empty.
     */
    val currentWeek: String by lazy {
        val targetDate: String = DateHelper.getCurrentDate("yyyyMMdd")
        val planStartDate: String = planDetails?.startDate ?: ""
        getWeek(targetDate, planStartDate)
    }

    private val userId: String by lazy {
        UserRepository.currentUser?.id ?: ""
    }
    private val planId: String by lazy {
        PlanRepository.activePlan?.id ?: ""
    }

    private val userEmail: String by lazy {
        UserRepository.currentUser?.user?.profile?.email ?: ""
    }

    val planName: String by lazy {
         PlanRepository.activePlan?.plan?.name ?: ""
    }

    private val planState: String by lazy {
        PlanRepository.activePlan?.plan?.planState ?: ""
    }

    private val companyID: String by lazy {
        preference.companyIdLazy
    }

    internal val planDetails: Plan?
        get() = PlanRepository.activePlan?.plan

    /**
     * Default tags are added first and caller tags after them, so a caller key equal to a default
     * key replaces that default value.
     */
    fun logEvent(eventName: String, tagsMap: HashMap<String, String> = HashMap()) {
        try {
            Firebase.analytics.logEvent(eventName) {
                getDefaultTags().forEach { (key, value) ->
                    param(key, value)
                }
                tagsMap.forEach { (key, value) ->
                    param(key, value)
                }
            }
        } catch (e: Exception){
            e.printStackTrace()
        }
    }

    /**
     * Sends only the given params; a null map logs the event with none.
     */
    fun logEventWithoutDefaultTags(eventName : String, paramsMap: HashMap<String,String>?){
        try {
            Firebase.analytics.logEvent(eventName){
                paramsMap?.forEach { (key, value) ->
                    param(key,value)
                }
            }
        }catch (e : Exception){
            e.printStackTrace()
        }
    }

    /**
     * Integer division turns the day difference into a 1-based week: 0 to 6 days gives Week 1, 13
     * gives Week 2; any exception from the date parsing leaves the empty string.
     */
    internal fun getWeek(targetDate: String, planStartDate: String): String {
        var week = ""
        try {
            val diff = DateHelper.getDaysDifference(targetDate, planStartDate, "yyyyMMdd")
            week = "Week " + ((diff / 7) + 1)
        } catch (e: Exception) {
        }
        return week
    }

    fun getDefaultTags() : Map<String, String> {
        return mapOf(
            "user_email" to userEmail,
            "user_id" to userId,
            "plan_state" to planState,
            "plan_id" to planId,
            "plan_start_date" to (planDetails?.startDate?: ""),
            "company_id" to companyID
        )
    }


    val workoutId: String
        get() = WorkoutDayWiseRepository.localCopy?.dayWise?.workoutId ?: ""

    /**
     * Returns -1 when the plan has no start date or a blank one, otherwise the day difference from
     * the start date to today.
     */
    val planDayDiff: Int
        get() {
            val planStartDate: String? = planDetails?.startDate
            val todayDate: String = DateHelper.getCurrentDate("yyyyMMdd")
            return if (planStartDate == null || planStartDate.isBlank()) {
                -1
            } else {
                DateHelper.getDaysDifference(todayDate, planStartDate, "yyyyMMdd")
            }
        }

}
