package com.seltafen.repository.data

import com.google.firebase.firestore.PropertyName

/**
 * A trainer's or staff member's public profile. businessHours holds "working_days" and
 * "working_hours" ranges.
 */
data class TrainerProfile(
    @get:PropertyName("name") @set:PropertyName("name") var name: String? = null,
    @get:PropertyName("about") @set:PropertyName("about") var about: String? = null,
    @get:PropertyName("description") @set:PropertyName("description") var description: String? = null,
    @get:PropertyName("image") @set:PropertyName("image") var image: String? = null,
    @get:PropertyName("image_data") @set:PropertyName("image_data") var image_data: String? = null,
    @get:PropertyName("instagram_id") @set:PropertyName("instagram_id") var instagram_id: String? = null,
    @get:PropertyName("time_zone") @set:PropertyName("time_zone") var timeZone: String? = null,
    @get:PropertyName("socialLinks") @set:PropertyName("socialLinks") var socialLinks: List<SocialLink>? = null,
    @get:PropertyName("termConditions") @set:PropertyName("termConditions") var termConditions: String? = null,
    @get:PropertyName("privacyPolicy") @set:PropertyName("privacyPolicy") var privacyPolicy: String? = null,
    @get:PropertyName("businessHours") @set:PropertyName("businessHours") var businessHours: HashMap<String, TimeRange>? = null
) {
    data class SocialLink(
        @get:PropertyName("name") @set:PropertyName("name") var name: String? = null,
        @get:PropertyName("link") @set:PropertyName("link") var link: String? = null
    )
}

/**
 * A range of two values: start and end day ("Mon") or time ("09:00 AM").
 */
data class TimeRange(
    @get:PropertyName("values") @set:PropertyName("values") var values: List<String>? = null
)

/**
 * A staff document: the staff's time zone and its profile per company id.
 */
data class Staff(
    @get:PropertyName("time_zone") @set:PropertyName("time_zone") var timeZone: String? = null,
    @get:PropertyName("meta") @set:PropertyName("meta") var meta: HashMap<String, TrainerProfile>? = null
)
