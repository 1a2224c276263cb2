package com.seltafen.repository.components

/**
 * A document of the user's app_info subcollection; the constants are its document ids.
 */
abstract class BaseAppInfoWrap : Wrap {
    companion object {
        const val EXERCISES = "exercises"
        const val FAVORITES = "favorites"
    }
}
