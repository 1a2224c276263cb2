/*
 * Small numeric helpers: null-to-zero, splitting a seconds count into clock-style fields, and a
 * percentage that tolerates a zero denominator.
 */
package com.seltafen.fitness.support.extension

fun Int?.zeroIfNull(): Int {
    return this ?: 0
}

fun Int.toChronometerTimeString(): String {
    val time: String
    if (this >= 3600) {
        // 3725 splits into 1 hour, 2 minutes and 5 seconds, each field formatted through
        // roundTo(2).
        time = (this / 3600).roundTo(
            2
        ) + ":" + ((this % 3600) / 60).roundTo(
            2
        ) + ":" + ((this % 3600) % 60).roundTo(
            2
        )
    } else if (this >= 60) {
        time = (this / 60).roundTo(
            2
        ) + ":" + (this % 60).roundTo(
            2
        )
    } else {
        // Under 60 the minutes field is the literal "00".
        time = "00" + ":" + this.roundTo(
            2
        )
    }
    return time
}

fun Double.percentage(to: Double): Double {
    // A zero denominator returns 0.0 instead of Infinity or NaN.
    return when (to == 0.0) {
        true -> (0.0)
        else -> (this / to) * 100
    }
}
