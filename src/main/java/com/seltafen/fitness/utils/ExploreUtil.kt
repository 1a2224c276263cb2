/*
 * Builds the display cells for the explore screen from a feed entry (ExploreDataItemItems) and its
 * parent section (ExploreDataItem), and maps recipes and feed entries into ExploreFood. Each of
 * the three generate methods first picks the link, then builds the cell from that link and the
 * entry type. It then sets image, layout, media, tag and lock fields in an apply block. The two
 * text cells also call getSubTitleText, which switches on the entry type to build a localized
 * duration, calorie or target-area line. String and plural lookups go through the Koin-injected
 * Application, and lock state is read from UserRepository.currentUser.
 */
package com.seltafen.fitness.utils

import android.app.Application
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.ExploreImageCell
import com.seltafen.fitness.explore.cell.ExploreTextBelowImageCell
import com.seltafen.fitness.explore.cell.ExploreTextOverImageCell
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.modules.profile.utils.DurationType
import com.seltafen.fitness.modules.progress.ProgressUtils
import com.seltafen.fitness.support.extension.toCommaReadableValue
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreDataItem
import com.seltafen.repository.data.ExploreDataItemItems
import com.seltafen.repository.data.ExploreEntrySubType
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.data.ExploreFood
import com.seltafen.repository.data.ExploreGridDirection
import com.seltafen.repository.data.Food
import com.seltafen.repository.data.getColumns
import com.seltafen.repository.data.getDirectionType
import com.seltafen.repository.data.getImageAspect
import com.seltafen.repository.data.getImageType
import com.seltafen.repository.data.getStroke
import com.seltafen.repository.data.getTextAlignment
import com.seltafen.repository.model.explorehome.ExploreRecipe
import com.seltafen.repository.model.explorehome.ExploreScheduleMeal
import com.seltafen.repository.model.explorehome.ExploreScheduleWorkout
import com.seltafen.repository.toberemoved.TAGS
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.Locale
import kotlin.math.roundToInt

object ExploreUtil : KoinComponent {

    /**
     * Resolved lazily by Koin on first access, so Koin must be started before any method here that
     * reads a string.
     */
    val app: Application by inject()

    /**
     * Returns null only for RESOURCES, so those cells get no subtitle. Other branches return an
     * empty string when they have nothing to show.
     */
    private fun getSubTitleText(item: ExploreDataItemItems): String? {

        return item.run {
            when (type) {

                ExploreEntryType.WORKOUTS.value -> {
                    // Only the first target area is used; a null or empty list, or a tag with no
                    // value, drops the bullet suffix entirely.
                    val tagWrap = TagsRepository.getTagWrap(TAGS.TARGETAREAS.value)
                    val tag_target_area_value = tagWrap?.valueOf(item.target_area?.getOrNull(0))

                    (ProgressUtils.getTimeString(
                        duration ?: 0,
                        true
                    ) + " ") + (tag_target_area_value?.let { app.getString(R.string.bullet) + " " + tag_target_area_value }
                        ?: "")
                }
                ExploreEntryType.SCHEDULES.value -> {
                    // A server-supplied localized duration text always takes precedence over the
                    // text computed below.
                    if (durationTextLocalized != null) durationTextLocalized
                    else {
                        var message = ""
                        // Treated as a day count: WEEK divides by 7 and MONTH by 30, both with
                        // truncating integer division, e.g. 20 days under WEEK shows 2 weeks.
                        val totalDuration = duration ?: 0
                        // A durationType matching none of the three cases leaves message empty.
                        when (durationType) {
                            DurationType.DAYS.value -> {
                                message = app.resources.getQuantityString(
                                    R.plurals.day_data_plurals,
                                    totalDuration,
                                    totalDuration.toString()
                                )
                            }
                            DurationType.WEEK.value -> {
                                message = app.resources.getQuantityString(
                                    R.plurals.week_data_plurals,
                                    totalDuration / 7,
                                    (totalDuration / 7).toString()
                                )
                            }
                            // Example: 365 days gives 365 / 30 = 12, and 12 % 12 == 0, so 365 /
                            // 360 = 1 year is shown; 90 days gives 3, which shows 3 months. A
                            // duration under 30 gives 0 % 12 == 0, so the year branch runs with a
                            // count of 0.
                            DurationType.MONTH.value -> {
                                // Whole years are shown in years instead of months
                                if ((totalDuration / 30) % 12 == 0)
                                    message = app.resources.getQuantityString(
                                        R.plurals.year_data_plurals,
                                        totalDuration / (12 * 30),
                                        (totalDuration / (12 * 30)).toString()
                                    )
                                else
                                    message = app.resources.getQuantityString(
                                        R.plurals.month_data_plurals,
                                        totalDuration / (30),
                                        (totalDuration / (30)).toString()
                                    )
                            }
                        }
                        message
                    }
                }
                ExploreEntryType.MEAL_PLANS.value -> {
                    if (durationTextLocalized != null) durationTextLocalized
                    else if ((macros?.calories ?: 0.0) != 0.0)
                        // Calories are rounded here (249.6 shows 250), whereas the FOOD_RECIPES
                        // branch truncates with toInt (249.6 shows 249).
                        app.getString(
                            R.string.nutrition_avg_cals_no_goal,
                            macros?.calories?.roundToInt()?.toCommaReadableValue() ?: ""
                        )
                    else ""
                }
                ExploreEntryType.FOOD_RECIPES.value -> {
                    if (durationTextLocalized != null) durationTextLocalized
                    else if ((macros?.calories ?: 0.0) != 0.0)
                        app.getString(
                            R.string.nutrition_avg_cals_no_goal,
                            macros?.calories?.toInt()?.toCommaReadableValue() ?: ""
                        )
                    else ""
                }
                // Unlike the other branches, this one matches only against the lowercased form of
                // the MEAL_SCHEDULE value, lowercased with the device's default locale. The
                // day/week/month/year logic below is the same as in the SCHEDULES branch.
                ExploreEntryType.MEAL_SCHEDULE.value.lowercase(Locale.getDefault()) -> {
                    if (durationTextLocalized != null) durationTextLocalized
                    else {
                        var message = ""
                        val dur = duration ?: 0
                        when (durationType) {
                            DurationType.DAYS.value -> {
                                message = app.resources.getQuantityString(
                                    R.plurals.day_data_plurals,
                                    dur,
                                    dur.toString()
                                )
                            }
                            DurationType.WEEK.value -> {
                                message = app.resources.getQuantityString(
                                    R.plurals.week_data_plurals,
                                    dur / 7,
                                    (dur / 7).toString()
                                )
                            }
                            DurationType.MONTH.value -> {
                                if ((dur / 30) % 12 == 0)
                                    message = app.resources.getQuantityString(
                                        R.plurals.year_data_plurals,
                                        dur / (12 * 30),
                                        (dur / (12 * 30)).toString()
                                    )
                                else
                                    message = app.resources.getQuantityString(
                                        R.plurals.month_data_plurals,
                                        dur / (30),
                                        (dur / (30)).toString()
                                    )
                            }
                        }
                        message
                    }
                }
                ExploreEntryType.RESOURCES.value -> {
                    null
                }
                else -> {
                    // Any other type falls back to the entry's own localized subtitle, or to an
                    // empty string.
                    subTitleLocalized ?: ""
                }
            }
        }
    }

    /**
     * Produces the same time and target-area text as the WORKOUTS branch of getSubTitleText. When
     * isOptional is true, it appends a bullet and the "optionalWorkout" string looked up through
     * keyToString.
     */
    fun getSubTitleTextWorkout(item: ExploreScheduleWorkout, isOptional:Boolean=false): String {

        return item.run {

            val tagWrap = TagsRepository.getTagWrap(TAGS.TARGETAREAS.value)
            val tag_target_area_value = tagWrap?.valueOf(item.target_area?.getOrNull(0))

            // The time string is always followed by a space, so without a target area the result
            // ends in a trailing space.
            val base =  (ProgressUtils.getTimeString(
                duration ?: 0,
                true
            ) + " ") + (tag_target_area_value?.let {
                app.getString(R.string.bullet) + " " + tag_target_area_value
            } ?: "")
            if (isOptional) {
                base + " ${app.getString(R.string.bullet)} ${app.keyToString(
                    "optionalWorkout"
                )}"
            } else {
                base
            }
        }
    }

    /**
     * Returns the rounded, comma-formatted calories followed by the cals label, or an empty string
     * when the meal has no macros.
     */
    fun getSubTitleTextMeal(item: ExploreScheduleMeal): String {

        return item.macros?.let { macros ->
            val durationWithSuffix =
                macros.calories.roundToInt().toCommaReadableValue() + " ${
                    app.getString(
                        R.string.cals
                    )
                }"

            durationWithSuffix
        } ?: ""
    }

    /**
     * When the caller passes no grid direction or column count, both are read from the section,
     * with 2.2f handed to getColumns.
     */
    fun generateExploreTextOverImageCell(
        cellItem: ExploreDataItemItems,
        dataItem: ExploreDataItem,
        isBookmarkAllow: Boolean? = null,
        isBookmark: Boolean? = null,
        defaultGridDirection: ExploreGridDirection = dataItem.getDirectionType(),
        defaultGridColumn: Float = dataItem.getColumns(2.2f)
    ): ExploreTextOverImageCell {
        // A RESOURCES entry of the link subtype is addressed by its link, and every other entry by
        // its id. A null result becomes an empty string.
        val link: String = (if ((cellItem?.type == ExploreEntryType.RESOURCES.value) && (cellItem?.dtype == ExploreEntrySubType.RESOURCE_LINK.value)) cellItem?.link else cellItem?.id) ?: ""

        return ExploreTextOverImageCell(
            link,
            cellItem.type
        ).apply {
            imageUrl = cellItem.thumbnail
            imageAspect = dataItem.getImageAspect(0.64f)
            imageType = dataItem.getImageType()
            // Only this cell type sets the overlay, which sits behind text drawn on the image.
            showOverlay = true
            textTitle = cellItem.titleLocalized
            textSubTitle = getSubTitleText(cellItem)
            textAlignment = dataItem.getTextAlignment()
            // Title and subtitle share the section's accent color and fall back to white when the
            // section has none.
            textTitleColor = dataItem.accent_color ?: "#FFFFFF"
            textSubTitleColor =
                dataItem.accent_color ?: "#FFFFFF"
            stroke = dataItem.getStroke(false)
            gridDirection = defaultGridDirection
            gridColumns = defaultGridColumn
            subType = cellItem.dtype
            // Uses the first media item, else the first document, else null.
            media = cellItem?.media?.getOrNull(0)
                ?: cellItem?.document?.getOrNull(0)
            tag = cellItem?.tagLocalized
            schTag = cellItem?.schtag
            // Lockable depends only on the entry type, through isLockableType.
            lockable = isLockableType(cellItem.type)
            // Locked holds when the section is not marked free (null counts as not free) and a
            // current user exists whose explore access is locked. With no current user, the cell
            // is never locked. This is set regardless of the lockable flag.
            locked = (dataItem.free != true)
                    && (UserRepository.currentUser?.isExploreLocked() == true)
        }
    }

    /**
     * Image-only variant: it sets no title, subtitle, text colors or overlay, and keeps the rest
     * of the text-over-image setup.
     */
    fun generateExploreImageCell(
        cellItem: ExploreDataItemItems,
        dataItem: ExploreDataItem,
        isBookmarkAllow: Boolean? = null,
        isBookmark: Boolean? = null,
        defaultGridDirection: ExploreGridDirection = dataItem.getDirectionType(),
        defaultGridColumn: Float = dataItem.getColumns(2.2f)
    ): ExploreImageCell {
        // Same link rule as the other two builders: the link for a link-type resource, the id
        // otherwise, or an empty string.
        val link: String = (if ((cellItem?.type == ExploreEntryType.RESOURCES.value) && (cellItem?.dtype == ExploreEntrySubType.RESOURCE_LINK.value)) cellItem?.link else cellItem?.id) ?: ""

        return ExploreImageCell(
            link,
            cellItem.type
        ).apply {
            imageUrl = cellItem.thumbnail
            imageAspect = dataItem.getImageAspect(0.64f)
            imageType = dataItem.getImageType()
            stroke = dataItem.getStroke(false)
            gridDirection = defaultGridDirection
            gridColumns = defaultGridColumn
            // Missing bookmark flags default to false.
            bookmarkAllowed = isBookmarkAllow ?: false
            bookmarked = isBookmark ?: false
            subType = cellItem.dtype
            media = cellItem?.media?.getOrNull(0)
                ?: cellItem?.document?.getOrNull(0)
            tag = cellItem?.tagLocalized
            schTag = cellItem?.schtag
            lockable = isLockableType(cellItem.type)
            locked = (dataItem.free != true)
                    && (UserRepository.currentUser?.isExploreLocked() == true)
        }
    }

    /**
     * Text-below-image variant: it combines the text fields of the overlay cell with the bookmark
     * flags of the image cell and adds the entry's alt color.
     */
    fun generateExploreTextBelowImageCell(
        cellItem: ExploreDataItemItems,
        dataItem: ExploreDataItem,
        isBookmarkAllow: Boolean? = null,
        isBookmark: Boolean? = null,
        defaultGridDirection: ExploreGridDirection = dataItem.getDirectionType(),
        defaultGridColumn: Float = dataItem.getColumns(2.2f)
    ): ExploreTextBelowImageCell {
        // Same link rule as the other two builders.
        val link: String = (if ((cellItem?.type == ExploreEntryType.RESOURCES.value) && (cellItem?.dtype == ExploreEntrySubType.RESOURCE_LINK.value)) cellItem?.link else cellItem?.id) ?: ""

        return ExploreTextBelowImageCell(
            link,
            cellItem.type
        ).apply {
            imageUrl = cellItem.thumbnail
            // Only this cell type carries the entry's alt color.
            altColor = cellItem.alt_color
            imageAspect = dataItem.getImageAspect(0.64f)
            imageType = dataItem.getImageType()
            textTitle = cellItem.titleLocalized
            textSubTitle = getSubTitleText(cellItem)
            textAlignment = dataItem.getTextAlignment()
            textTitleColor = dataItem.accent_color ?: "#FFFFFF"
            textSubTitleColor =
                dataItem.accent_color ?: "#FFFFFF"
            stroke = dataItem.getStroke(false)
            gridDirection = defaultGridDirection
            gridColumns = defaultGridColumn
            bookmarkAllowed = isBookmarkAllow ?: false
            bookmarked = isBookmark ?: false
            subType = cellItem.dtype
            media = cellItem?.media?.getOrNull(0)
                ?: cellItem?.document?.getOrNull(0)
            tag = cellItem?.tagLocalized
            schTag = cellItem?.schtag
            lockable = isLockableType(cellItem.type)
            // Same lock rule as the other builders: a non-free section and an explore-locked
            // current user.
            locked = (dataItem.free != true)
                    && (UserRepository.currentUser?.isExploreLocked() == true)
        }
    }
}

/**
 * Copies the recipe's identity, title, duration, macros and thumbnail. Ingredients are always
 * empty, quantity is fixed at 1.0, and a null serving becomes an empty string.
 */
fun ExploreRecipe.toExploreFood(): ExploreFood {
    val exploreFood = ExploreFood()
    exploreFood.id = _id
    exploreFood.ref_name = ref_name
    exploreFood.dtype = dtype
    exploreFood.displayName = title
    exploreFood.duration = duration
    exploreFood.ingredients = emptyList()
    exploreFood.macro = macros
    exploreFood.serving = serving ?: ""
    exploreFood.thumbnail = thumbnail
    exploreFood.quantity = 1.0

    return exploreFood
}

/**
 * Returned as Food, with ingredients empty and a null serving turned into an empty string. Unlike
 * the recipe mapping, ref_name, duration and quantity are not set, so they keep ExploreFood's
 * defaults.
 */
fun ExploreDataItemItems.toExploreFood(): Food {
    val exploreFood = ExploreFood()
    exploreFood.id = id
    exploreFood.dtype = dtype
    exploreFood.displayName = title
    exploreFood.ingredients = emptyList()
    exploreFood.macro = macros
    exploreFood.serving = serving ?: ""
    exploreFood.thumbnail = thumbnail

    return exploreFood
}

/**
 * Only resources, workouts and food recipes can be locked; every other type, schedules and meal
 * plans included, returns false.
 */
fun isLockableType(type: String): Boolean {
    return type == ExploreEntryType.RESOURCES.value ||
            type == ExploreEntryType.WORKOUTS.value ||
            type == ExploreEntryType.FOOD_RECIPES.value
}
