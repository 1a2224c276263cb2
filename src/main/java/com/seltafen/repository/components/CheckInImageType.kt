package com.seltafen.repository.components

/**
 * key names the photo in storage and in the check-in document.
 */
enum class CheckInImageType(val key: String, val displayText: String) {
    FRONT("front", "Front"),
    SIDE("side", "Side"),
    BACK("back", "Back")
}
