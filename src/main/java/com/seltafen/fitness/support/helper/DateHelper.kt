package com.seltafen.fitness.support.helper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Date formatting and parsing in the default locale and time zone unless a zone is given.
 */
object DateHelper {

    private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

    val currentTimeInMillis: Long
        get() = System.currentTimeMillis()

    fun getFormatter(pattern: String): SimpleDateFormat = SimpleDateFormat(pattern, Locale.getDefault())

    /**
     * Reformats date from fromFormat to toFormat; null when date is null or does not parse.
     */
    fun formatDate(fromFormat: String, toFormat: String, date: String?): String? =
        try {
            format(toFormat, parse(fromFormat, date))
        } catch (e: Exception) {
            null
        }

    /**
     * "" when date is null.
     */
    fun parseDate(date: Date?, format: String): String = date?.let { format(format, it) } ?: ""

    fun getCurrentDate(format: String): String = format(format, Date())

    fun format(pattern: String, date: Date, locale: Locale = Locale.getDefault()): String =
        SimpleDateFormat(pattern, locale).format(date)

    fun format(date: Date, pattern: String, timeZone: TimeZone? = null): String =
        getFormatter(pattern).apply { timeZone?.let { this.timeZone = it } }.format(date)

    /**
     * Throws when date is null or does not parse.
     */
    fun parse(pattern: String, date: String?): Date = getFormatter(pattern).parse(date!!)!!

    fun getDate(date: String?, pattern: String): Date = parse(pattern, date)

    fun getUTCDate(date: String, pattern: String): Date =
        getFormatter(pattern).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(date)!!

    fun utcToLocale(date: Date, pattern: String): String = format(date, pattern, TimeZone.getDefault())

    fun getISODateString(date: Date): String =
        format(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"))

    /**
     * Whole days from date2 to date1, both read with format; negative when date1 is earlier.
     */
    fun getDaysDifference(date1: String?, date2: String?, format: String): Int {
        val formatter = getFormatter(format).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val first = formatter.parse(date1!!)!!
        val second = formatter.parse(date2!!)!!
        return ((first.time - second.time) / DAY_MILLIS).toInt()
    }

    /**
     * Inclusive of both ends; false when a date is missing or does not parse.
     */
    fun isDateBetween(date: String?, start: String?, end: String?, format: String): Boolean =
        try {
            val value = parse(format, date)
            !value.before(parse(format, start)) && !value.after(parse(format, end))
        } catch (e: Exception) {
            false
        }

    fun isDateTimeInBetween(date: Date, start: Date, end: Date, inclusive: Boolean): Boolean =
        if (inclusive) !date.before(start) && !date.after(end)
        else date.after(start) && date.before(end)

    fun isDateSame(first: Calendar, second: Calendar): Boolean =
        first.get(Calendar.YEAR) == second.get(Calendar.YEAR) &&
                first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR)

    fun isDateSame(first: Date?, second: Date?): Boolean {
        if (first == null || second == null) return false
        return isDateSame(
            Calendar.getInstance().apply { time = first },
            Calendar.getInstance().apply { time = second })
    }

    fun isToday(timeInMillis: Long): Boolean =
        isDateSame(Calendar.getInstance().apply { this.timeInMillis = timeInMillis }, Calendar.getInstance())

    fun isYesterday(timeInMillis: Long): Boolean {
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        return isDateSame(Calendar.getInstance().apply { this.timeInMillis = timeInMillis }, yesterday)
    }

    fun isCurrentYear(timeInMillis: Long): Boolean =
        Calendar.getInstance().apply { this.timeInMillis = timeInMillis }.get(Calendar.YEAR) ==
                Calendar.getInstance().get(Calendar.YEAR)

    /**
     * today or yesterday for those days, else the yyyyMMdd date as "dd MMM yyyy".
     */
    fun getFormattedDate(date: String?, today: String, yesterday: String): String {
        val parsed = try {
            parse("yyyyMMdd", date)
        } catch (e: Exception) {
            return date ?: ""
        }
        return when {
            isToday(parsed.time) -> today
            isYesterday(parsed.time) -> yesterday
            else -> format("dd MMM yyyy", parsed)
        }
    }

    fun setToMidnight(calendar: Calendar): Calendar = calendar.apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }

    fun addDaysToDate(date: Date, days: Int): Date =
        Calendar.getInstance().apply {
            time = date
            add(Calendar.DAY_OF_YEAR, days)
        }.time

    /**
     * The yyyyMMdd date plus days.
     */
    fun addDays(date: String, days: Int): Date = addDaysToDate(getDate(date, "yyyyMMdd"), days)

    /**
     * "1000" or "10:00" becomes "10:00".
     */
    fun format24hr(time: String): String {
        val digits = time.filter { it.isDigit() }.padStart(4, '0')
        return digits.substring(0, 2) + ":" + digits.substring(2, 4)
    }

    /**
     * A calendar for today with the time read from value; the current time when value is null or
     * does not parse.
     */
    fun getCalender(pattern: String, value: String?): Calendar {
        val calendar = Calendar.getInstance()
        try {
            val parsed = Calendar.getInstance().apply { time = parse(pattern, value) }
            calendar.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY))
            calendar.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE))
        } catch (e: Exception) {
        }
        return calendar
    }

    /**
     * Full years from the birth date to today.
     */
    fun getAge(dob: String, pattern: String): Int {
        val birth = Calendar.getInstance().apply { time = getDate(dob, pattern) }
        val today = Calendar.getInstance()
        var age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR)
        if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH) ||
            (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH) &&
                    today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))
        ) age--
        return age
    }

    /**
     * Calendar day constant for an English day name such as "monday" or "Mon"; defaultDay when
     * the name is not a day.
     */
    fun dayFromStringToInt(day: String, defaultDay: Int): Int =
        when (day.trim().lowercase(Locale.ENGLISH).take(3)) {
            "sun" -> Calendar.SUNDAY
            "mon" -> Calendar.MONDAY
            "tue" -> Calendar.TUESDAY
            "wed" -> Calendar.WEDNESDAY
            "thu" -> Calendar.THURSDAY
            "fri" -> Calendar.FRIDAY
            "sat" -> Calendar.SATURDAY
            else -> defaultDay
        }
}
