package com.seltafen.fitness.ui.extension

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reads an ISO-8601 local date-time such as "2021-05-01T10:30:00.000"; anything after the seconds
 * is ignored. Null when the text is not such a date.
 */
fun String.convertISODate(): Date? {
    return try {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(this)
    } catch (e: ParseException) {
        null
    }
}

@JvmName("convertISODateOf")
fun convertISODate(date: String): Date? = date.convertISODate()

/**
 * Reads an ISO-8601 date-time with its zone, such as "2021-05-01T10:30:00Z" or
 * "2021-05-01T10:30:00.000+05:30". Null when the text is not such a date.
 */
fun String.convertISOZoneDate(): Date? {
    val value = replace(Regex("Z$"), "+0000").replace(Regex("([+-]\\d{2}):(\\d{2})$"), "$1$2")
    val pattern = if (value.contains('.')) "yyyy-MM-dd'T'HH:mm:ss.SSSZ" else "yyyy-MM-dd'T'HH:mm:ssZ"
    return try {
        SimpleDateFormat(pattern, Locale.US).parse(value)
    } catch (e: ParseException) {
        null
    }
}
