package com.seltafen.repository.data

import android.os.Parcelable
import com.seltafen.fitness.support.common.Model
import com.seltafen.repository.extension.localized
import com.google.firebase.Timestamp
import com.google.firebase.firestore.Exclude
import com.google.firebase.firestore.PropertyName
import kotlinx.parcelize.Parcelize

/**
 * A way to send the trainer feedback, shown in the feedback sheet.
 */
@Parcelize
data class FeedbackChannel(
    @get:PropertyName("label") @set:PropertyName("label") var label: String? = null,
    @get:PropertyName("url") @set:PropertyName("url") var url: String? = null
) : Parcelable

/**
 * Images shown for workouts and meals that have none.
 */
data class FallBackImages(
    @get:PropertyName("workout") @set:PropertyName("workout") var workoutImage: String? = null,
    @get:PropertyName("nutrition") @set:PropertyName("nutrition") var nutritionImage: String? = null
)

/**
 * The company document as the splash screen reads it.
 */
data class LandingPage(
    @get:PropertyName("landing_page") @set:PropertyName("landing_page") var landingPageInfo: LandingPageInfo? = null
) : Model() {
    data class LandingPageInfo(
        @get:PropertyName("cta_name") @set:PropertyName("cta_name") var ctaName: String? = null,
        @get:PropertyName("cta_name_locales") @set:PropertyName("cta_name_locales") var ctaNameLocales: Map<String, String>? = null,
        @get:PropertyName("splash_title") @set:PropertyName("splash_title") var splashTitle: String? = null,
        @get:PropertyName("splash_title_locales") @set:PropertyName("splash_title_locales") var splashTitleLocales: Map<String, String>? = null,
        @get:PropertyName("splash_sub_title") @set:PropertyName("splash_sub_title") var splashSubTitle: String? = null,
        @get:PropertyName("splash_sub_title_locales") @set:PropertyName("splash_sub_title_locales") var splashSubTitleLocales: Map<String, String>? = null,
        @get:PropertyName("thumbnail") @set:PropertyName("thumbnail") var thumbnail: String? = null,
        @get:PropertyName("video") @set:PropertyName("video") var video: String? = null
    ) {
        val ctaNameLocalized: String?
            @Exclude get() = ctaName?.localized(ctaNameLocales)

        val splashTitleLocalized: String?
            @Exclude get() = splashTitle?.localized(splashTitleLocales)

        val splashSubTitleLocalized: String?
            @Exclude get() = splashSubTitle?.localized(splashSubTitleLocales)
    }
}

/**
 * The user's default goals, e.g. "defaultWater" with its "volume".
 */
data class Defaults(
    @get:PropertyName("defaults") @set:PropertyName("defaults") var defaults: HashMap<String, HashMap<String, Any>>? = null
) : Model()

/**
 * One answer option of a BMR question.
 */
@Parcelize
data class BmrOptions(
    @get:PropertyName("id") @set:PropertyName("id") var id: String? = null,
    @get:PropertyName("text") @set:PropertyName("text") var text: String? = null,
    @get:PropertyName("value") @set:PropertyName("value") var value: Double? = null
) : Parcelable

/**
 * What the app reports about itself on the user document ("app_info_android").
 */
data class ProfileAppInfo(
    @get:PropertyName("version_name") @set:PropertyName("version_name") var versionName: String? = null,
    @get:PropertyName("version_code") @set:PropertyName("version_code") var versionCode: Long? = null,
    @get:PropertyName("device") @set:PropertyName("device") var device: String? = null,
    @get:PropertyName("model") @set:PropertyName("model") var model: String? = null,
    @get:PropertyName("last_seen") @set:PropertyName("last_seen") var lastSeen: Timestamp? = null,
    @get:PropertyName("os") @set:PropertyName("os") var os: String? = null,
    @get:PropertyName("os_version") @set:PropertyName("os_version") var osVersion: String? = null
)

/**
 * A device registered for push messages, stored under its token.
 */
data class GCMSModel(
    @get:PropertyName("version_name") @set:PropertyName("version_name") var versionName: String? = null,
    @get:PropertyName("version_code") @set:PropertyName("version_code") var versionCode: Int? = null,
    @get:PropertyName("os_version") @set:PropertyName("os_version") var osVersion: String? = null,
    @get:PropertyName("model") @set:PropertyName("model") var model: String? = null,
    @get:PropertyName("device") @set:PropertyName("device") var device: String? = null
)

/**
 * A user's rating of the assigned staff member.
 */
data class Reviews(
    @get:PropertyName("date") @set:PropertyName("date") var date: Timestamp? = null,
    @get:PropertyName("cid") @set:PropertyName("cid") var cid: String? = null,
    @get:PropertyName("description") @set:PropertyName("description") var description: String? = null,
    @get:PropertyName("plan_id") @set:PropertyName("plan_id") var planId: String? = null,
    @get:PropertyName("rating") @set:PropertyName("rating") var rating: Int? = null,
    @get:PropertyName("uid") @set:PropertyName("uid") var uid: String? = null,
    @get:PropertyName("name") @set:PropertyName("name") var name: String? = null,
    @get:PropertyName("image") @set:PropertyName("image") var image: String? = null,
    @get:PropertyName("image_data") @set:PropertyName("image_data") var imageData: String? = null
)

/**
 * The staff's record of the user's onboarding steps.
 */
data class TrackingOnBoarding(
    @get:PropertyName("get-started") @set:PropertyName("get-started") var getStarted: GetStarted? = null
) {
    data class GetStarted(
        @get:PropertyName("substeps") @set:PropertyName("substeps") var subSteps: SubSteps? = null
    )

    data class SubSteps(
        @get:PropertyName("client-app-experience") @set:PropertyName("client-app-experience") var clientAppExp: ClientAppExperience? = null
    )
}

/**
 * Whether the user has used the client app, when first and when last.
 */
data class ClientAppExperience(
    @get:PropertyName("completed") @set:PropertyName("completed") var completed: Boolean? = null,
    @get:PropertyName("date") @set:PropertyName("date") var date: Timestamp? = null,
    @get:PropertyName("updated_at") @set:PropertyName("updated_at") var updatedAt: Timestamp? = null
)

/**
 * A live class of a workout: its UTC date (yyyy-MM-dd) and time (HH:mm:ss), length in minutes,
 * how many minutes early it opens, and its link.
 */
@Parcelize
data class LiveClass(
    @get:PropertyName("date") @set:PropertyName("date") var date: String? = null,
    @get:PropertyName("time") @set:PropertyName("time") var time: String? = null,
    @get:PropertyName("duration") @set:PropertyName("duration") var duration: Int? = null,
    @get:PropertyName("start_buffer") @set:PropertyName("start_buffer") var startBuffer: Int? = null,
    @get:PropertyName("link") @set:PropertyName("link") var link: String? = null
) : Parcelable

/**
 * An image url of a testimonial or transformation.
 */
data class UserProfileUrl(
    @get:PropertyName("url") @set:PropertyName("url") var url: String? = null
)
