/*
 * Turns a count of seconds into whole minutes, a clock-style string, or a spelled-out duration,
 * reading null as zero.
 */
@file:JvmName("DateIUtilsKt")

package com.seltafen.fitness.support.utils

fun getMinutes(seconds: Int?): Int {
    val secondInt = seconds ?: 0
    return (secondInt / 60)
}


fun getMinuteSecond(seconds: Int?): String {
    var minute = (seconds?.div(60) ?: 0).toString()
    var sec = (seconds?.rem(60) ?: 0).toString()

    if (minute.length == 1) {
        minute = "0$minute"
    }

    if (sec.length == 1) {
        sec = "0$sec"
    }

    // Past an hour, minutes are recomputed modulo 60, so 3725 gives 1:02:05. Below an hour, 125
    // gives 02:05. Hours are never zero-padded.
    val hours = ((seconds?.div(3600)) ?: 0)
    if (hours >= 1) {
        var minuteCalc = (seconds?.div(60))?.rem(60)

        var minute = minuteCalc.toString()

        if (minute.length == 1) {
            minute = "0$minute"
        }


        return "$hours:$minute:$sec"
    }
    return "$minute:$sec"
}

fun getMinuteSecondNotation(seconds: Int?): String {
    if (seconds == null || seconds == 0) return "0 ${TimeUnits.SEC.value}"
    val hours = (seconds / 3600)
    var minutes = seconds / 60
    if (minutes >= 60) {
        minutes %= 60
    }
    val secs = seconds % 60

    // Zero parts are left out: 3605 gives only the hour and second parts, and when seconds are
    // zero the text ends with a trailing space.
    val formattedTime = buildString {
        append(if (hours == 0) "" else "$hours ${TimeUnits.HOUR.value} ")
        append(if (minutes == 0) "" else "$minutes ${TimeUnits.MIN.value} ")
        append(if (secs == 0) "" else "$secs ${TimeUnits.SEC.value}")
    }
    return formattedTime
}
