package com.seltafen.fitness.ui.data

/**
 * Measurements picked out by the name they are shown with.
 */
enum class MeasurementViewType(val displayText: String) {
    WEIGHT("Weight"),
    BODY_FAT("Body Fat")
}
