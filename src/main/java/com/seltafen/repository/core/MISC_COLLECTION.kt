package com.seltafen.repository.core

/**
 * Documents of the user's misc sub-collection: group chat membership and the BMR macros.
 */
enum class MISC_COLLECTION(val value: String) {
    GROUP_PART_OF("groupChats"),
    BMR("bmr")
}
