package com.seltafen.fitness.modules.profile.enums

/**
 * Rows of the profile screen; a row reports its section's ordinal when tapped.
 */
enum class ProfileSection {
    MY_PROFILE,
    MEASUREMENTS,
    CONNECTED_APPS,
    SETTINGS,
    TRAINER_PROFILE,
    ASSIGN_TRAINER_PROFILE,
    EXPLORE_RESOURCE,
    EXPLORE_PLANS,
    MANAGE_SUBSCRIPTION,
    RATE_APP,
    SHARE,
    SUPPORT_CHANNEL,
    FEEDBACK,
    CLEAR_DATA,
    CHANGE_PASSWORD,
    LOGOUT,
    GOOGLE_FIT,
    FITBIT,
    ORDER_HISTORY,
    REMINDER
}
