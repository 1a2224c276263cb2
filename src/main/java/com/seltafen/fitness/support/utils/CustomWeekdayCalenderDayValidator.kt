/*
 * Restricts a Material date picker to days that fall between two bounds and on one of the listed
 * weekdays, given as Calendar.DAY_OF_WEEK values. Helpers find the first such day from a start, or
 * list every such day in a range. The picker calls isValid for each day it shows. The validator is
 * also a Parcelable: writeToParcel writes the bounds and the weekday list in a fixed order, and
 * CREATOR reads them back in that same order.
 */
package com.seltafen.fitness.support.utils

import android.os.Parcel
import android.os.Parcelable

import com.seltafen.fitness.support.helper.DateHelper
import com.google.android.material.datepicker.CalendarConstraints

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

class CustomWeekdayCalenderDayValidator(val minDate: Calendar, val maxDate: Calendar, val dayOfWeek: List<Int>) : CalendarConstraints.DateValidator, Parcelable {

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CustomWeekdayCalenderDayValidator> = object : Parcelable.Creator<CustomWeekdayCalenderDayValidator> {
            override fun createFromParcel(parcel: Parcel): CustomWeekdayCalenderDayValidator {
                // Reads fields in exactly the order writeToParcel writes them: minDate, maxDate,
                // the list size, then each weekday.
                val minDate = parcel.readSerializable() as Calendar
                val maxDate = parcel.readSerializable() as java.util.Calendar
                val listSize = parcel.readInt()
                val dayOfWeek = mutableListOf<Int>()
                (0 until listSize).forEach { _ -> dayOfWeek.add(parcel.readInt()) }
                return CustomWeekdayCalenderDayValidator(minDate, maxDate, dayOfWeek)
            }

            override fun newArray(size: Int): Array<CustomWeekdayCalenderDayValidator?> {
                return arrayOfNulls(size)
            }

        }

        fun getFirstXDayOfMonth(minDate: Calendar, dayOfWeek: List<Int>): Calendar {
            // Copies minDate's instant into a separate UTC calendar, so the caller's object is not
            // moved. If that day is already a listed weekday it is returned as is; otherwise the
            // search steps forward one day at a time.
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
                this.time = minDate.time
            }
            while (true) {
                if (dayOfWeek.contains(calendar.get(Calendar.DAY_OF_WEEK))) {
                    return calendar
                }
                calendar.add(Calendar.DAY_OF_WEEK, 1)
            }
        }

        fun getFirstXDayOfMonth(minDate: String, dayOfWeek: List<Int>): String {
            // Does the same search on a yyyyMMdd string, parsing and formatting it through
            // DateHelper and using a calendar in the default time zone.
            val calendar = Calendar.getInstance().apply {
                time = DateHelper.parse("yyyyMMdd", minDate)
            }
            while (true) {
                if (dayOfWeek.contains(calendar.get(Calendar.DAY_OF_WEEK))) {
                    break
                }
                calendar.add(Calendar.DAY_OF_WEEK, 1)
            }
            return DateHelper.format(calendar.time, "yyyyMMdd")
        }

        fun getAllXDayInRange(minDate: Calendar, maxDate: Calendar, dayOfWeek: List<Int>): List<Calendar> {
            val firstXDate = getFirstXDayOfMonth(minDate, dayOfWeek)
            val allXDate = mutableListOf<Calendar>()
            allXDate.add(firstXDate)
            // Rebuilt from the matched date's year, month and day of month. After the first
            // match, only later days on a chosen weekday are added.
            var tempDate = java.util.GregorianCalendar(firstXDate[Calendar.YEAR], firstXDate[Calendar.MONTH], firstXDate[Calendar.DATE])
            tempDate.add(Calendar.DATE, 1)
            // The loop stops at the first day that is not strictly before maxDate, so a day at or
            // after that instant is left out.
            while (tempDate.before(maxDate)) {
                // Clones because tempDate keeps advancing; adding it directly would leave every
                // entry pointing at the same final day.
                if (dayOfWeek.contains(tempDate[Calendar.DAY_OF_WEEK])) allXDate.add(tempDate.clone() as Calendar)
                tempDate.add(Calendar.DATE, 1)
            }

            return allXDate
        }

    }

    override fun isValid(date: Long): Boolean {
        val calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).apply {
            this.timeInMillis = date
        }
        // Each date becomes a yyyyMMdd integer. Numeric order matches calendar order because year
        // digits outrank month and day digits. Both bounds are inclusive.
        val value = DateHelper.format((calendar as GregorianCalendar).time, "yyyyMMdd", TimeZone.getTimeZone("UTC")).toIntOrNull()
                ?: 0
        val min = DateHelper.format("yyyyMMdd", minDate.time).toIntOrNull() ?: 0
        val max = DateHelper.format("yyyyMMdd", maxDate.time).toIntOrNull() ?: 0
        if (value < min) {
            return false
        }
        if (value > max) {
            return false
        }
        return dayOfWeek.contains(calendar.get(Calendar.DAY_OF_WEEK))
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeSerializable(minDate)
        out.writeSerializable(maxDate)
        out.writeInt(dayOfWeek.size)
        dayOfWeek.forEach { out.writeInt(it) }
    }


}
