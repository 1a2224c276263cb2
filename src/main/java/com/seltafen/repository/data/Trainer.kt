/*
 * Firestore-mapped classes for one trainer document and its nested settings. Each property has
 * @PropertyName on both getter and setter, so reading with the Firestore mapper and writing back
 * use the same field key even where the Kotlin name differs, such as appConfig stored as
 * "app_config" or landingPageInfo as "landing_page". Every constructor parameter has a default, so
 * Kotlin emits the no-argument constructor the mapper needs, and a field missing from the document
 * stays null. The keyed maps (bmr, explore_config, complianceMark, liveClassMap, businessHours)
 * come from Firestore maps whose keys are strings. User.Overrides reuses CheckInConfig and
 * CalConfig, so a per-user override has the same shape as the trainer's setting.
 */
package com.seltafen.repository.data

import com.seltafen.repository.data.config.Config
import com.seltafen.repository.data.config.StatsComplianceMarkConfig
import com.google.firebase.firestore.PropertyName

/**
 * A trainer (company) document: profile, app and feature settings, and the defaults that a
 * user's overrides can replace.
 */
data class Trainer(
    @get:PropertyName("profile") @set:PropertyName("profile") var profile: TrainerProfile? = null,
    @get:PropertyName("app") @set:PropertyName("app") var app: App? = null,
    @get:PropertyName("contract") @set:PropertyName("contract") var contract: Contract? = null,
    @get:PropertyName("features") @set:PropertyName("features") var features: Features? = null,
    @get:PropertyName("app_config") @set:PropertyName("app_config") var appConfig: AppConfig? = null,
    @get:PropertyName("workoutConfig") @set:PropertyName("workoutConfig") var workoutConfig: WorkoutConfig? = null,
    @get:PropertyName("colorTheme") @set:PropertyName("colorTheme") var colorTheme: Config? = null,
    @get:PropertyName("chatConfig") @set:PropertyName("chatConfig") var chatConfig: ChatConfig? = null,
    @get:PropertyName("checkInConfig") @set:PropertyName("checkInConfig") var checkInConfig: CheckInConfig? = null,
    @get:PropertyName("calConfig") @set:PropertyName("calConfig") var calConfig: CalConfig? = null,
    @get:PropertyName("videoSchedulingConf") @set:PropertyName("videoSchedulingConf") var videoSchedulingConf: VideoSchedulingConf? = null,
    @get:PropertyName("bmr") @set:PropertyName("bmr") var bmr: HashMap<String, Bmr>? = null,
    @get:PropertyName("explore_config") @set:PropertyName("explore_config") var explore_config: HashMap<String, ExploreConfig>? = null,
    @get:PropertyName("explore_settings") @set:PropertyName("explore_settings") var explore_settings: ExploreSetting? = null,
    @get:PropertyName("complianceMark") @set:PropertyName("complianceMark") var complianceMark: HashMap<String, List<StatsComplianceMarkConfig>>? = null,
    @get:PropertyName("liveClassMap") @set:PropertyName("liveClassMap") var liveClassMap: HashMap<String, List<LiveClass>>? = null,
    @get:PropertyName("businessHours") @set:PropertyName("businessHours") var businessHours: HashMap<String, TimeRange>? = null,
    @get:PropertyName("homePlanType") @set:PropertyName("homePlanType") var homePlanType: String? = null,
    @get:PropertyName("enablePlanType") @set:PropertyName("enablePlanType") var enablePlanType: String? = null,
    @get:PropertyName("checkinQuestionnaireEnabled") @set:PropertyName("checkinQuestionnaireEnabled") var checkinQuestionnaireEnabled: Boolean? = null,
    @get:PropertyName("deleteDisabled") @set:PropertyName("deleteDisabled") var deleteDisabled: Boolean? = null,
    @get:PropertyName("payment_enabled_android_v2") @set:PropertyName("payment_enabled_android_v2") var payment_enabled_android_v2: Boolean? = null,
    @get:PropertyName("stripeAccount") @set:PropertyName("stripeAccount") var stripeAccount: String? = null,
    @get:PropertyName("paypalAccount") @set:PropertyName("paypalAccount") var paypalAccount: String? = null,
    @get:PropertyName("razorpayAccount") @set:PropertyName("razorpayAccount") var razorpayAccount: String? = null,
    @get:PropertyName("landing_page") @set:PropertyName("landing_page") var landingPageInfo: LandingPage.LandingPageInfo? = null
) {
    /**
     * The trainer's own Android app, if white-labelled, and its share text ("%link%" is replaced
     * by redir).
     */
    data class App(
        @get:PropertyName("androidPackage") @set:PropertyName("androidPackage") var androidPackage: String? = null,
        @get:PropertyName("shareText") @set:PropertyName("shareText") var shareText: String? = null,
        @get:PropertyName("redir") @set:PropertyName("redir") var redir: String? = null,
        @get:PropertyName("appUpdateMap") @set:PropertyName("appUpdateMap") var appUpdateMap: HashMap<String, AppUpdate>? = null
    )

    /** Force-update setting per platform ("android"): the lowest supported version code. */
    data class AppUpdate(
        @get:PropertyName("minSupportVer") @set:PropertyName("minSupportVer") var minSupportVer: String? = null
    )

    // Two nullable flags read from the "contract" field. Both default to null, so a document
    // without the field, or with only one of the flags, yields null rather than false. Code
    // reading them must decide what null means, for example with ?: false. Renaming either
    // property keeps old documents readable only while its @PropertyName stays the same.
    data class Contract(
        @get:PropertyName("trial") @set:PropertyName("trial") var trial: Boolean? = null,
        @get:PropertyName("common") @set:PropertyName("common") var common: Boolean? = null
    )

    /**
     * Feature switches; foodSearch and browseRecipe hold the sources to search or browse.
     */
    data class Features(
        @get:PropertyName("tnc_check") @set:PropertyName("tnc_check") var tnc_check: Boolean? = null,
        @get:PropertyName("show_plan_sticky_notif") @set:PropertyName("show_plan_sticky_notif") var show_plan_sticky_notif: Boolean? = null,
        @get:PropertyName("manage_sub") @set:PropertyName("manage_sub") var manage_sub: Boolean? = null,
        @get:PropertyName("wearable_connect_popup") @set:PropertyName("wearable_connect_popup") var wearable_connect_popup: Boolean? = null,
        @get:PropertyName("activity_tracking") @set:PropertyName("activity_tracking") var activity_tracking: Boolean? = null,
        @get:PropertyName("google_fit") @set:PropertyName("google_fit") var google_fit: Boolean? = null,
        @get:PropertyName("video_calling") @set:PropertyName("video_calling") var video_calling: Boolean? = null,
        @get:PropertyName("businessHours") @set:PropertyName("businessHours") var businessHours: Boolean? = null,
        @get:PropertyName("bodyFatDisabled") @set:PropertyName("bodyFatDisabled") var bodyFatDisabled: Boolean? = null,
        @get:PropertyName("defaultGender") @set:PropertyName("defaultGender") var defaultGender: String? = null,
        @get:PropertyName("allowsOtherGender") @set:PropertyName("allowsOtherGender") var allowsOtherGender: Boolean? = null,
        @get:PropertyName("noFb") @set:PropertyName("noFb") var noFb: Boolean? = null,
        @get:PropertyName("macros") @set:PropertyName("macros") var macros: Boolean? = null,
        @get:PropertyName("bmi") @set:PropertyName("bmi") var bmi: Boolean? = null,
        @get:PropertyName("vimeo") @set:PropertyName("vimeo") var vimeo: Boolean? = null,
        @get:PropertyName("introFree") @set:PropertyName("introFree") var introFree: Boolean? = null,
        @get:PropertyName("foodSearch") @set:PropertyName("foodSearch") var foodSearch: String? = null,
        @get:PropertyName("browseRecipe") @set:PropertyName("browseRecipe") var browseRecipe: String? = null,
        @get:PropertyName("aboutTrainer") @set:PropertyName("aboutTrainer") var aboutTrainer: Boolean? = null,
        @get:PropertyName("trainers") @set:PropertyName("trainers") var trainers: Boolean? = null,
        @get:PropertyName("introCall") @set:PropertyName("introCall") var introCall: Int? = null,
        @get:PropertyName("feedBack") @set:PropertyName("feedBack") var feedBack: FeedBack? = null
    )

    // Holds the feedback channels under the "channels" key and is reached through
    // Features.feedBack. A document without "channels" gives a null list, while an empty array
    // gives an empty list. Callers that treat both as having no channels must check for null as
    // well as for emptiness.
    data class FeedBack(
        @get:PropertyName("channels") @set:PropertyName("channels") var channels: List<FeedbackChannel>? = null
    )

    /**
     * Workout player settings; thresholds are in seconds.
     */
    data class WorkoutConfig(
        @get:PropertyName("segTypes") @set:PropertyName("segTypes") var segTypes: HashMap<String, SegmentConfig>? = null,
        @get:PropertyName("wearable_connect_threshold") @set:PropertyName("wearable_connect_threshold") var wearable_connect_threshold: Int? = null,
        @get:PropertyName("dl_follow_along") @set:PropertyName("dl_follow_along") var dl_follow_along: Boolean? = null,
        @get:PropertyName("dl_structured") @set:PropertyName("dl_structured") var dl_structured: Boolean? = null,
        @get:PropertyName("dl_explore") @set:PropertyName("dl_explore") var dl_explore: Boolean? = null,
        @get:PropertyName("showThumbnailInWorkoutProgress") @set:PropertyName("showThumbnailInWorkoutProgress") var showThumbnailInWorkoutProgress: Boolean? = null,
        @get:PropertyName("viewMoreType") @set:PropertyName("viewMoreType") var viewMoreType: String? = null,
        @get:PropertyName("mainWoBtn") @set:PropertyName("mainWoBtn") var mainWoBtn: String? = null,
        @get:PropertyName("utteranceMuted") @set:PropertyName("utteranceMuted") var utteranceMuted: Boolean? = null,
        @get:PropertyName("muteByDefault") @set:PropertyName("muteByDefault") var muteByDefault: Boolean? = null,
        @get:PropertyName("logRepsWeight") @set:PropertyName("logRepsWeight") var logRepsWeight: Boolean? = null,
        @get:PropertyName("exerciseDing") @set:PropertyName("exerciseDing") var exerciseDing: Boolean? = null,
        @get:PropertyName("autoForward") @set:PropertyName("autoForward") var autoForward: Boolean? = null,
        @get:PropertyName("exerciseThreshold") @set:PropertyName("exerciseThreshold") var exerciseThreshold: Int? = null,
        @get:PropertyName("amrapThreshold") @set:PropertyName("amrapThreshold") var amrapThreshold: Int? = null,
        @get:PropertyName("lightWo") @set:PropertyName("lightWo") var lightWo: Boolean? = null
    )

    /**
     * Chat limits: sizes in MB, durations in seconds.
     */
    data class ChatConfig(
        @get:PropertyName("mode") @set:PropertyName("mode") var mode: String? = null,
        @get:PropertyName("dm_is_support_channel") @set:PropertyName("dm_is_support_channel") var dm_is_support_channel: Boolean? = null,
        @get:PropertyName("direct_message_profile_url") @set:PropertyName("direct_message_profile_url") var direct_message_profile_url: String? = null,
        @get:PropertyName("client_max_file_size") @set:PropertyName("client_max_file_size") var client_max_file_size: Double? = null,
        @get:PropertyName("client_max_video_size") @set:PropertyName("client_max_video_size") var client_max_video_size: Double? = null,
        @get:PropertyName("client_max_video_duration") @set:PropertyName("client_max_video_duration") var client_max_video_duration: Double? = null,
        @get:PropertyName("client_max_audio_duration") @set:PropertyName("client_max_audio_duration") var client_max_audio_duration: Int? = null
    )

    /**
     * Which check-in photos are optional, and the measurements asked for by key.
     */
    data class CheckInConfig(
        @get:PropertyName("photos") @set:PropertyName("photos") var photos: PhotosConfig? = null,
        @get:PropertyName("measurements") @set:PropertyName("measurements") var measurements: HashMap<String, Measurements>? = null
    )

    // One nullable flag per photo position, read from the "photos" map of a check-in config. The
    // same type is used by the trainer's CheckInConfig and, through User.Overrides.checkin_config,
    // by a per-user copy, so a position added here appears in both. A position missing from the
    // document reads as null, not false.
    data class PhotosConfig(
        @get:PropertyName("front") @set:PropertyName("front") var front: Boolean? = null,
        @get:PropertyName("side") @set:PropertyName("side") var side: Boolean? = null,
        @get:PropertyName("back") @set:PropertyName("back") var back: Boolean? = null
    )

    /**
     * Home calendar settings: the first weekday and how week tags are shown (a WeekTag value).
     */
    data class CalConfig(
        @get:PropertyName("weekStarts") @set:PropertyName("weekStarts") var weekStarts: String? = null,
        @get:PropertyName("masterName") @set:PropertyName("masterName") var masterName: Boolean? = null,
        @get:PropertyName("weekTag") @set:PropertyName("weekTag") var weekTag: String? = null
    )

    /**
     * Video call booking: days published ahead, minutes before a session to book or cancel.
     */
    data class VideoSchedulingConf(
        @get:PropertyName("published_till") @set:PropertyName("published_till") var published_till: Int? = null,
        @get:PropertyName("book_by") @set:PropertyName("book_by") var book_by: Int? = null,
        @get:PropertyName("cancel_by") @set:PropertyName("cancel_by") var cancel_by: Int? = null
    )

    /**
     * A BMR question: its text and the options to pick from.
     */
    data class Bmr(
        @get:PropertyName("text") @set:PropertyName("text") var text: String? = null,
        @get:PropertyName("options") @set:PropertyName("options") var options: List<BmrOptions>? = null
    )
}
