/*
 * Enumerates the keys and display options of explore pages, catalog fetches and home cards. Enums
 * with a value property hold the string used for that choice; the others carry only their constant
 * names.
 */
package com.seltafen.repository.data

/**
 * value is the explore tab key stored in the trainer's explore documents.
 */
enum class ExploreTabType(
    val value: String,
    val displayValue: String,
    val localEnable: Boolean,
    val localBookmarkEnabled: Boolean
) {
    /**
     * localEnable is true for all three tabs, and localBookmarkEnabled for all but RESOURCES.
     */
    NUTRITION("nutrition", "Nutrition", true, true),
    WORKOUT("workout", "Workouts", true, true),
    RESOURCES("resources", "Resources", true, false)
}

enum class ExploreEntrySubType(val value: String) {
    RESOURCE_LINK("link"),
    RESOURCE_VIDEO("video"),
    RESOURCE_DOCUMENT("document")
}

enum class ExploreGridDirection {
    HORIZONTAL, VERTICAL
}

enum class ExploreGridItemType {
    TEXT_BELOW_IMAGE, IMAGE_ONLY, TEXT_OVER_IMAGE
}

enum class ExploreImageShapeType {
    CIRCLE, ROUNDED, RECTANGLE
}

enum class ExploreItemType {
    GRID, SPACE, CAROUSAL
}

enum class ExploreCarousalItemKind {
    WITH_SPACE, EDGE_TO_EDGE, WITH_PEEK
}

enum class ExploreTextAlignment {
    CENTER, RIGHT
}

/**
 * FetchCatalogType and FetchCatalogStoreType hold the same two strings.
 */
enum class FetchCatalogType(val value: String) {
    WORKOUTS("workouts"),
    FOODRECIPES("foodRecipes")
}

enum class FetchCatalogStoreType(val value: String) {
    WORKOUTS("workouts"),
    FOODRECIPES("foodRecipes")
}

enum class HomeCardViewType(val v: String) {
    NO_VIEW_ALL("no_view_all"),
    INFO("info")
}

enum class HomeRail(val value: String) {
    BOTH("both"),
    PROGRAMS("programs")
}
