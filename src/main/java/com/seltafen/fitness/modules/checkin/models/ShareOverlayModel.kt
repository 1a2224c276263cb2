package com.seltafen.fitness.modules.checkin.models

/**
 * A selectable row: a share overlay (firestoreKey "NONE" or a measurement key) or a check-in date
 * (title2).
 */
class ShareOverlayModel(
    val title: String?,
    val firestoreKey: String = "",
    var isSelected: Boolean = false,
    val isEnabled: Boolean = true,
    val placeholderText: String = "",
    val resId: Int? = null,
    val isTitleBold: Boolean = false,
    val isDivider: Boolean = false,
    val title2: String? = null
) {
    val displayText: String? get() = title
    val date: String? get() = title2
    var selected: Boolean
        get() = isSelected
        @JvmName("setSelectedAlias")
        set(value) {
            isSelected = value
        }
}
