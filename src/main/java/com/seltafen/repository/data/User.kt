/*
 * Firestore-mapped classes for a user document and the settings it shares with trainers. Keys are
 * fixed by @PropertyName on getter and setter. Every constructor parameter has a default, so the
 * mapper can build an empty instance and fill in what the document holds. Overrides carries
 * per-user copies of trainer settings and reuses Trainer.CheckInConfig, Trainer.CalConfig,
 * ExploreConfig and ExploreSetting, so one type reads from either document. readCount has @Exclude
 * on getter and setter, so Firestore neither writes nor reads it and it lives only in memory. The
 * three flags onboarding_complete, onboarding_skipped and blocked default to false instead of
 * null.
 */
package com.seltafen.repository.data

import com.seltafen.fitness.support.common.Model
import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import com.seltafen.repository.extension.localized

/**
 * A user_profiles document: profile, plan and purchase state, settings and onboarding answers.
 * Dates are yyyyMMdd strings.
 */
data class User(
    @get:PropertyName("uid") @set:PropertyName("uid") var uid: String? = null,
    @get:PropertyName("trainer_id") @set:PropertyName("trainer_id") var trainer_id: String? = null,
    @get:PropertyName("trainer_name") @set:PropertyName("trainer_name") var trainer_name: String? = null,
    @get:PropertyName("profile") @set:PropertyName("profile") var profile: Profile? = null,
    @get:PropertyName("aplan") @set:PropertyName("aplan") var aplan: String? = null,
    @get:PropertyName("current_plan_status") @set:PropertyName("current_plan_status") var current_plan_status: String? = null,
    @get:PropertyName("start_date") @set:PropertyName("start_date") var startDate: String? = null,
    @get:PropertyName("end_date") @set:PropertyName("end_date") var endDate: String? = null,
    @get:PropertyName("assigned_till") @set:PropertyName("assigned_till") var assigned_till: String? = null,
    @get:PropertyName("duration") @set:PropertyName("duration") var duration: Int? = null,
    @get:PropertyName("duration_type") @set:PropertyName("duration_type") var durationType: String? = null,
    @get:PropertyName("curr_purchase") @set:PropertyName("curr_purchase") var currPurchase: CurrentPurchase? = null,
    @get:PropertyName("plan_assign") @set:PropertyName("plan_assign") var plan_assign: CurrentPurchase? = null,
    @get:PropertyName("subscription") @set:PropertyName("subscription") var subscription: Subscription? = null,
    @get:PropertyName("trial") @set:PropertyName("trial") var trial: Trial? = null,
    @get:PropertyName("vid_call") @set:PropertyName("vid_call") var vid_call: VideoCallInfo? = null,
    @get:PropertyName("overrides") @set:PropertyName("overrides") var overrides: Overrides? = null,
    @get:PropertyName("measurements") @set:PropertyName("measurements") var measurements: HashMap<String, Measurements>? = null,
    @get:PropertyName("defaults") @set:PropertyName("defaults") var defaults: HashMap<String, HashMap<String, Any>>? = null,
    @get:PropertyName("unit_system") @set:PropertyName("unit_system") var unitSystem: String? = null,
    @get:PropertyName("unit_details") @set:PropertyName("unit_details") var unitDetails: HashMap<String, String>? = null,
    @get:PropertyName("onboarding_response") @set:PropertyName("onboarding_response") var onboardingResponseMap: HashMap<String, List<Any?>>? = null,
    @get:PropertyName("onboarding_complete") @set:PropertyName("onboarding_complete") var isOnboardingComplete: Boolean = false,
    @get:PropertyName("onboarding_skipped") @set:PropertyName("onboarding_skipped") var onboarding_skipped: Boolean = false,
    @get:PropertyName("blocked") @set:PropertyName("blocked") var blocked: Boolean = false,
    @get:PropertyName("upsell") @set:PropertyName("upsell") var upsell: Boolean? = null,
    @get:PropertyName("noZeroCostBuy") @set:PropertyName("noZeroCostBuy") var noZeroCostBuy: Boolean? = null,
    @get:PropertyName("enable_chat") @set:PropertyName("enable_chat") var enable_chat: Boolean? = null,
    @get:PropertyName("total_messages") @set:PropertyName("total_messages") var total_messages: Long? = null,
    @get:PropertyName("remind_wearable_connect") @set:PropertyName("remind_wearable_connect") var remind_wearable_connect: Boolean? = null,
    @get:PropertyName("exclusive_token") @set:PropertyName("exclusive_token") var exclusive_token: List<String>? = null,
    @get:PropertyName("fitbit_info") @set:PropertyName("fitbit_info") var fitBitInfo: FitBitInfo? = null,
    @get:PropertyName("app_first_login") @set:PropertyName("app_first_login") var app_first_login: Timestamp? = null,
    @get:Exclude @set:Exclude var readCount: Long? = null
) : Model() {

    // Personal details stored under the "profile" key. imageData and timeZone map to "image_data"
    // and "time_zone", so a rename must keep both the Kotlin name and the key in step. Height and
    // weight are Doubles with no unit in this class; the unit_system and unit_details fields sit
    // on User, not here.
    data class Profile(
        @get:PropertyName("name") @set:PropertyName("name") var name: String? = null,
        @get:PropertyName("email") @set:PropertyName("email") var email: String? = null,
        @get:PropertyName("gender") @set:PropertyName("gender") var gender: String? = null,
        @get:PropertyName("dob") @set:PropertyName("dob") var dob: String? = null,
        @get:PropertyName("height") @set:PropertyName("height") var height: Double? = null,
        @get:PropertyName("weight") @set:PropertyName("weight") var weight: Double? = null,
        @get:PropertyName("image") @set:PropertyName("image") var image: String? = null,
        @get:PropertyName("image_data") @set:PropertyName("image_data") var imageData: String? = null,
        @get:PropertyName("time_zone") @set:PropertyName("time_zone") var timeZone: String? = null
    )

    /**
     * Store subscription state; status is a SubscriptionStatus value, dates are ISO strings.
     */
    data class Subscription(
        @get:PropertyName("status") @set:PropertyName("status") var status: String? = null,
        @get:PropertyName("renews_on") @set:PropertyName("renews_on") var renewsOn: String? = null,
        @get:PropertyName("last_paid") @set:PropertyName("last_paid") var lastPaid: String? = null
    )

    // Trial state under the "trial" key, held as two raw strings mapped from "status" and
    // "billing_date" with no parsing in this class. An absent "trial" field leaves User.trial
    // null, and a missing key inside it leaves only that property null.
    data class Trial(
        @get:PropertyName("status") @set:PropertyName("status") var status: String? = null,
        @get:PropertyName("billing_date") @set:PropertyName("billing_date") var billingDate: String? = null
    )

    /**
     * Per-user replacements for the trainer's settings of the same name.
     */
    data class Overrides(
        @get:PropertyName("checkin_config") @set:PropertyName("checkin_config") var checkin_config: Trainer.CheckInConfig? = null,
        @get:PropertyName("questionnaire") @set:PropertyName("questionnaire") var questionnaire: OnBoardingData? = null,
        @get:PropertyName("activities") @set:PropertyName("activities") var activities: List<String>? = null,
        @get:PropertyName("explore_config") @set:PropertyName("explore_config") var exploreConfig: HashMap<String, ExploreConfig>? = null,
        @get:PropertyName("explore_settings") @set:PropertyName("explore_settings") var explore_settings: ExploreSetting? = null,
        @get:PropertyName("calConfig") @set:PropertyName("calConfig") var calConfig: Trainer.CalConfig? = null,
        @get:PropertyName("dm_is_support_channel") @set:PropertyName("dm_is_support_channel") var dm_is_support_channel: Boolean? = null
    )
}

/**
 * Explore settings of a trainer or user; durations are in minutes.
 */
data class ExploreSetting(
    @get:PropertyName("sch_combine_weeks") @set:PropertyName("sch_combine_weeks") var sch_combine_weeks: Boolean? = null,
    @get:PropertyName("shows_day_tag") @set:PropertyName("shows_day_tag") var shows_day_tag: Boolean? = null,
    @get:PropertyName("cont_day_count") @set:PropertyName("cont_day_count") var cont_day_count: Boolean? = null,
    @get:PropertyName("wo_select") @set:PropertyName("wo_select") var wo_select: Boolean? = null,
    @get:PropertyName("unwraps_alts") @set:PropertyName("unwraps_alts") var unwraps_alts: Boolean? = null,
    @get:PropertyName("sc_select") @set:PropertyName("sc_select") var sc_select: Boolean? = null,
    @get:PropertyName("sc_quick") @set:PropertyName("sc_quick") var sc_quick: Boolean? = null,
    @get:PropertyName("next_sc_info") @set:PropertyName("next_sc_info") var next_sc_info: Boolean? = null,
    @get:PropertyName("wo_schedule_offset") @set:PropertyName("wo_schedule_offset") var wo_schedule_offset: Boolean? = null,
    @get:PropertyName("meal_schedule_offset") @set:PropertyName("meal_schedule_offset") var meal_schedule_offset: Boolean? = null,
    @get:PropertyName("macroExplore") @set:PropertyName("macroExplore") var macroExplore: Boolean? = null,
    @get:PropertyName("hideCalMacroExplore") @set:PropertyName("hideCalMacroExplore") var hideCalMacroExplore: Boolean? = null,
    @get:PropertyName("main_workout_duration") @set:PropertyName("main_workout_duration") var main_workout_duration: Int? = null,
    @get:PropertyName("home_rail") @set:PropertyName("home_rail") var home_rail: String? = null,
    @get:PropertyName("home_trial_wo_cta") @set:PropertyName("home_trial_wo_cta") var home_trial_wo_cta: TrialWoCta? = null
) {
    // Relies on the data-class equals, which compares all fifteen constructor properties one by
    // one. home_trial_wo_cta is compared through TrialWoCta's own equals, and its locale map
    // through Map equality. A null other always gives false, because this is never null. For
    // example, two settings that differ only in main_workout_duration, 20 and 30, are not the
    // same. Two separately read documents with identical fields are the same, even though they are
    // different instances.
    fun areSame(other: ExploreSetting?): Boolean = this == other

    /**
     * The home button to the free workouts: its title and deep link.
     */
    data class TrialWoCta(
        @get:PropertyName("cta_title") @set:PropertyName("cta_title") var ctaTitle: String? = null,
        @get:PropertyName("cta_title_locales") @set:PropertyName("cta_title_locales") var ctaTitleLocales: Map<String, String>? = null,
        @get:PropertyName("link") @set:PropertyName("link") var link: String? = null
    ) {
        val ctaTitleLocalized: String?
            @Exclude get() = ctaTitle?.localized(ctaTitleLocales)
    }
}
