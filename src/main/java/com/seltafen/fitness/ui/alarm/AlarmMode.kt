package com.seltafen.fitness.ui.alarm

import android.app.AlarmManager

/**
Modes in which an alarm can be scheduled, each with its [repeatingInterval] in millis (-1 when it does not repeat).

@param Once: An alarm is fired at [@param time] and does not repeat
@param OnceEveryday: An alarm is scheduled once every 24 hrs at [@param time]
@param MultipleEveryday: Multiple alarms are scheduled at [@param times] every 24 hrs.
@param OnceOnSpecificDaysOfWeek: Alarms on [@param days], repeating every 7*byWeekCount days
@param OnceEveryMonth: An alarm is fired once every month at [@param time] on [@param dayOfMonth]
@param MultipleTimesByIntervals: Alarms between fromTime and toTime, either @param count of them or one every @param durationInMins, repeating every 24 hrs
@param Random: Alarms at [@param times], not repeating
 */
sealed class AlarmMode(val repeatingInterval: Long) {
    /**
     * -1 marks a mode with no fixed repeating interval.
     */
    class Once(val time: AlarmUnit) : AlarmMode(-1L)
    class OnceEveryday(val time: AlarmUnit) : AlarmMode(AlarmManager.INTERVAL_DAY)
    class MultipleEveryday(val times: List<AlarmUnit>) : AlarmMode(AlarmManager.INTERVAL_DAY)

    /**
     * Interval is INTERVAL_DAY * 7 * byWeekCount, e.g. byWeekCount 2 gives 14 days, 1,209,600,000
     * ms.
     */
    class OnceOnSpecificDaysOfWeek(
        val days: List<AlarmUnit>,
        val byWeekCount: Int = 1
    ) : AlarmMode(AlarmManager.INTERVAL_DAY * 7 * byWeekCount)

    /**
     * Fires monthly, yet takes -1, so no fixed repeating interval is set.
     */
    class OnceEveryMonth(
        val dayOfMonth: Int,
        val time: AlarmUnit,
    ) : AlarmMode(-1)

    /**
     * Which of count or durationInMins applies depends on intervalType; the other keeps its
     * default of 0.
     */
    class MultipleTimesByIntervals(
        val intervalType: Interval,
        val count: Int = 0,
        val durationInMins: Long = 0L,
        val fromTime: Long,
        val toTime: Long
    ) : AlarmMode(AlarmManager.INTERVAL_DAY)

    class Random(
        val times: List<AlarmUnit>
    ) : AlarmMode(-1)

    enum class Interval {
        BY_FREQUENCY,
        BY_COUNT
    }
}
