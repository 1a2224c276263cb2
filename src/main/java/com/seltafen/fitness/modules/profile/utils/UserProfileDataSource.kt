package com.seltafen.fitness.modules.profile.utils

/**
 * Sources the edit-profile list is built from.
 */
enum class UserProfileDataSource {
    PROFILE
}
