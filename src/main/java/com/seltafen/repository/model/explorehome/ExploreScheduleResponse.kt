/*
 * Extension helpers on ExploreSchedule that read its start-date rules and pick the title or
 * description for the device language, falling back to the base text.
 */
package com.seltafen.repository.model.explorehome

import java.util.Locale

fun ExploreSchedule.hasFixedStartDate(): Boolean {
    return !fixed_start.isNullOrEmpty()
}

fun ExploreSchedule.hasMinStartDate(): Boolean {
    return !min_start.isNullOrEmpty()
}

fun ExploreSchedule.hasWeekdayStart(): Boolean {
    return weekday_start != null
}

/**
 * Checks for null only, so an empty fixed_start still blocks a preferred start, while
 * hasFixedStartDate treats it as absent.
 */
fun ExploreSchedule.canPreferStart(): Boolean {
    return weekday_start == null && fixed_start == null && weekday_align == null
}

fun ExploreSchedule.titleLocalized(): String? {
    val lang = Locale.getDefault().language
    return title_locales?.get(lang) ?: title
}

fun ExploreSchedule.descLocalized(): String? {
    val lang = Locale.getDefault().language
    return description_locales?.get(lang) ?: description
}
