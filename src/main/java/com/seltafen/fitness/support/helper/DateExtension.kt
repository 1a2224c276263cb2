package com.seltafen.fitness.support.helper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun Date.addDays(days: Int): Date = DateHelper.addDaysToDate(this, days)

/**
 * Minutes since the start of this calendar's week (its first day at 00:00).
 */
fun Calendar.minutesPassed(): Int {
    val dayOfWeek = (get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7
    return dayOfWeek * 24 * 60 + get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE)
}

/**
 * Moves back to the latest day named dayName ("Mon", "Tuesday"...), staying if today is that day.
 */
fun Calendar.previousDayOfWeek(dayName: String) {
    val day = dayOfWeek(dayName)
    while (get(Calendar.DAY_OF_WEEK) != day) add(Calendar.DATE, -1)
}

/**
 * Moves forward to the next day named dayName, staying if today is that day.
 */
fun Calendar.nextDayOfWeek(dayName: String) {
    val day = dayOfWeek(dayName)
    while (get(Calendar.DAY_OF_WEEK) != day) add(Calendar.DATE, 1)
}

private fun dayOfWeek(dayName: String): Int {
    val parsed = SimpleDateFormat("EE", Locale.ENGLISH).parse(dayName)!!
    return Calendar.getInstance().apply { time = parsed }.get(Calendar.DAY_OF_WEEK)
}
