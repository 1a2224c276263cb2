/*
 * Extension functions turning a LiveClass's UTC date and time into epoch millis and local strings;
 * findLiveClass builds on endTimeWithBuffer, which builds on endTime. Every parse failure yields
 * 0, false or an empty string.
 */
package com.seltafen.repository.data

import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.repository.core.ConfigRepository

/**
 * Returns the first class under workoutId whose buffered end is still ahead and whose local start
 * day, as yyyyMMdd, equals date; otherwise null.
 */
fun HashMap<String, List<LiveClass>>.findLiveClass(workoutId: String, date: String?): LiveClass? {
    if (date == null) return null
    try {
        val classes = this[workoutId]
        val currentTime = System.currentTimeMillis()
        classes?.forEach {
            if (currentTime < it.endTimeWithBuffer() && date == it.displayDate("yyyyMMdd")) {
                return it
            }
        }
    } catch (e: Exception) {
    }
    return null
}


fun LiveClass.isStarted(): Boolean {
    try {
        val startTime = DateHelper.getUTCDate("$date $time", "yyyy-MM-dd HH:mm:ss").time
        // Converts minutes to millis: a startBuffer of 5 gives 300000, so the class counts as
        // started five minutes early.
        val buffer = (startBuffer ?: 0) * 60 * 1000
        return System.currentTimeMillis() > (startTime - buffer)
    } catch (e: Exception) {
    }
    return false
}

fun LiveClass.endTime(): Long {
    return try {
        val startTime = DateHelper.getUTCDate("$date $time", "yyyy-MM-dd HH:mm:ss").time
        val buffer = (duration ?: 0) * 60 * 1000
        startTime + buffer
    } catch (e: Exception) {
        0
    }
}

fun LiveClass.endTimeWithBuffer(): Long {
    return try {
        var endTime = endTime()
        // The config's end_buffer adds minutes after endTime; a missing config adds nothing.
        val buffer = (ConfigRepository.appConfig?.videoInfo?.end_buffer ?: 0) * 60 * 1000
        endTime + buffer
    } catch (e: Exception) {
        0
    }
}

fun LiveClass.displayDate(format: String = "dd MMM"): String {
    try {
        var startTime = DateHelper.getUTCDate("$date $time", "yyyy-MM-dd HH:mm:ss")
        return DateHelper.utcToLocale(startTime, format)
    } catch (e: Exception) {
    }
    return ""
}

fun LiveClass.displayTime(): String {
    try {
        var startTime = DateHelper.getUTCDate("$date $time", "yyyy-MM-dd HH:mm:ss")
        return DateHelper.utcToLocale(startTime, "hh:mm a")
    } catch (e: Exception) {
    }
    return ""
}
