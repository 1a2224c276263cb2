/*
 * Extension helpers turn loosely typed explore configuration into flags and enums. The String
 * extensions map a tab value to that tab's parse, bookmark or search flag, and give false for
 * unknown values. The ExploreDataItem extensions resolve direction, carousel kind, image shape,
 * stroke and alignment, using a default when the field is null or unmatched. Aspect and columns
 * take the first device size key from DeviceUtil.idealSizeOpts() that the item's map holds.
 */
package com.seltafen.repository.data

import com.seltafen.fitness.support.utils.DeviceUtil
import java.util.Locale

fun String.shouldParseExploreType(): Boolean {
    return when (this) {
        ExploreTabType.NUTRITION.value -> ExploreTabType.NUTRITION.localEnable
        ExploreTabType.WORKOUT.value -> ExploreTabType.WORKOUT.localEnable
        ExploreTabType.RESOURCES.value -> ExploreTabType.RESOURCES.localEnable
        else -> false
    }
}

fun String.shouldBookmarkExploreType(): Boolean {
    return when (this) {
        ExploreTabType.NUTRITION.value -> ExploreTabType.NUTRITION.localBookmarkEnabled
        ExploreTabType.WORKOUT.value -> ExploreTabType.WORKOUT.localBookmarkEnabled
        ExploreTabType.RESOURCES.value -> ExploreTabType.RESOURCES.localBookmarkEnabled
        else -> false
    }
}

/**
 * Unlike the other checks this ignores local flags, so resources always gives false.
 */
fun String.shouldSearchExploreType(): Boolean {
    return when (this) {
        ExploreTabType.NUTRITION.value -> true
        ExploreTabType.WORKOUT.value -> true
        else -> false
    }
}

fun ExploreDataItem.getDirectionType(): ExploreGridDirection {
    // Matches case-insensitively; a null or any other value gives HORIZONTAL.
    return if (this.direction.equals(ExploreGridDirection.VERTICAL.name, true)) {
        ExploreGridDirection.VERTICAL
    } else {
        ExploreGridDirection.HORIZONTAL
    }
}

fun ExploreDataItem.getItemKind(): ExploreCarousalItemKind {
    // Lowercasing with Locale.ROOT keeps the match independent of device locale; a null or unknown
    // kind gives WITH_SPACE.
    return when (this.kind?.lowercase(Locale.ROOT)) {
        ExploreCarousalItemKind.EDGE_TO_EDGE.name.lowercase(Locale.ROOT) -> ExploreCarousalItemKind.EDGE_TO_EDGE
        ExploreCarousalItemKind.WITH_PEEK.name.lowercase(Locale.ROOT) -> ExploreCarousalItemKind.WITH_PEEK
        ExploreCarousalItemKind.WITH_SPACE.name.lowercase(Locale.ROOT) -> ExploreCarousalItemKind.WITH_SPACE
        else -> ExploreCarousalItemKind.WITH_SPACE
    }
}

fun ExploreDataItem.getImageAspect(fallback: Float): Float {
    // Options are tried in the order returned, so the first key found wins; a key present but
    // mapped to null returns fallback without trying later options.
    DeviceUtil.idealSizeOpts()?.forEach {
        if (common_item_config?.image_aspect?.containsKey(it) == true) {
            return common_item_config?.image_aspect?.get(it) ?: fallback
        }
    }
    return fallback
}

fun ExploreDataItem.getColumns(fallback: Float): Float {
    // Same lookup rule as getImageAspect, applied to the columns map.
    DeviceUtil.idealSizeOpts()?.forEach {
        if (this.columns?.containsKey(it) == true) {
            return columns?.get(it) ?: fallback
        }
    }
    return fallback
}

fun ExploreDataItem.getStroke(fallback: Boolean): Boolean {
    return common_item_config?.stroke ?: fallback
}

fun ExploreDataItem.getImageType(): ExploreImageShapeType {
    return when (common_item_config?.image_shape?.lowercase(Locale.ROOT)) {
        ExploreImageShapeType.CIRCLE.name.lowercase(Locale.ROOT) -> ExploreImageShapeType.CIRCLE
        ExploreImageShapeType.RECTANGLE.name.lowercase(Locale.ROOT) -> ExploreImageShapeType.RECTANGLE
        else -> ExploreImageShapeType.ROUNDED
    }
}

fun ExploreDataItem.getTextAlignment(): String {
    return common_item_config?.alignment ?: "center"
}
