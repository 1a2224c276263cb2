package com.seltafen.fitness.modules.profile.utils

/**
 * Keys of the user's profile fields, also used to look up their labels in the profile tags.
 */
enum class UserProfileTagKeys(val value: String) {
    NAME("name"),
    GENDER("gender"),
    DOB("dob"),
    HEIGHT("height"),
    WEIGHT("weight"),
    IMAGE("image"),
    IMAGEDATA("image_data")
}
