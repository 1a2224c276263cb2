package com.seltafen.fitness.support.extension

import com.seltafen.fitness.support.helper.DateHelper

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Calendar helpers, usable as extensions inside with(CalendarExtension) or when imported, and as
 * plain functions. Each changes the calendar it is given and returns it.
 */
object CalendarExtension {

    /**
     * The yyyyMMdd date picked in the home calendar.
     */
    var selectedDate: String? = null

    fun Calendar.addField(field: Int, amount: Int): Calendar = apply { add(field, amount) }

    @JvmName("addFieldTo")
    fun addField(calendar: Calendar, field: Int, amount: Int): Calendar = calendar.addField(field, amount)

    fun Calendar.setField(field: Int, value: Int): Calendar = apply { set(field, value) }

    @JvmName("setFieldOf")
    fun setField(calendar: Calendar, field: Int, value: Int): Calendar = calendar.setField(field, value)

    /**
     * Copies the given fields from source into this calendar.
     */
    fun Calendar.copyFields(source: Calendar, vararg fields: Int): Calendar = apply {
        fields.forEach { set(it, source.get(it)) }
    }

    fun Calendar.copyFields(source: Date, vararg fields: Int): Calendar =
        copyFields(Calendar.getInstance().apply { time = source }, *fields)

    fun Calendar.markDayStart(): Calendar = apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    fun Calendar.markDayEnd(): Calendar = apply {
        set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59); set(Calendar.MILLISECOND, 999)
    }

    fun Calendar.isDateSame(other: Calendar): Boolean = DateHelper.isDateSame(this, other)

    fun Calendar.toISODateString(): String = DateHelper.getISODateString(time)

    @JvmName("toISODateStringOf")
    fun toISODateString(calendar: Calendar): String = calendar.toISODateString()

    /**
     * The calendar's day at UTC midnight, the form MaterialDatePicker takes.
     */
    fun materialCalenderMillis(calendar: Calendar): Long =
        Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        }.timeInMillis
}
