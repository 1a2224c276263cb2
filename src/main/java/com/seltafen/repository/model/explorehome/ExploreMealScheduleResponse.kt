/*
 * Extension helpers that report which start-date constraints an ExploreMealSchedule sets, and that
 * pick its title and description for the device language.
 */
package com.seltafen.repository.model.explorehome

import java.util.Locale

fun ExploreMealSchedule.hasFixedStartDate(): Boolean {
    return !fixed_start.isNullOrEmpty()
}

fun ExploreMealSchedule.hasMinStartDate(): Boolean {
    return !min_start.isNullOrEmpty()
}

fun ExploreMealSchedule.hasWeekdayStart(): Boolean {
    return weekday_start != null
}

/**
 * Only null checks are used here, so an empty fixed_start blocks this even though
 * hasFixedStartDate treats it as absent.
 */
fun ExploreMealSchedule.canPreferStart(): Boolean {
    return weekday_start == null && fixed_start == null && weekday_align == null
}

fun ExploreMealSchedule.getWeekdayAlignValue(): Int? {
    return weekday_align
}

fun ExploreMealSchedule.titleLocalized(): String? {
    return title_locales?.get(Locale.getDefault().language) ?: title
}

fun ExploreMealSchedule.descLocalized(): String? {
    return description_locales?.get(Locale.getDefault().language) ?: description
}
