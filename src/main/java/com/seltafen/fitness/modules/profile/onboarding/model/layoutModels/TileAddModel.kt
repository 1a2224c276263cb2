package com.seltafen.fitness.modules.profile.onboarding.model.layoutModels

/**
 * One tile of a select question; isUserAdded marks an option the user typed in.
 */
data class TileAddModel(
    var title: String?,
    var isEnabled: Boolean,
    var desc: String,
    var image: String,
    var type: String? = null,
    var isUserAdded: Boolean = false,
    var isSelected: Boolean = false
)
