/*
 * Limits a Material date picker to the days from minDate to maxDate inclusive, and can be written
 * to and read from a Parcel so the picker can restore it.
 */
package com.seltafen.fitness.support.utils

import android.os.Parcel
import android.os.Parcelable
import com.seltafen.fitness.support.helper.DateHelper
import com.google.android.material.datepicker.CalendarConstraints
import java.io.Serializable
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

class SimpleCalenderDayValidator(
    val minDate: Calendar,
    val maxDate: Calendar
) : CalendarConstraints.DateValidator, Parcelable {

    /**
     * Reads the two calendars in the same order writeToParcel writes them: minDate first, then
     * maxDate.
     */
    companion object CREATOR : Parcelable.Creator<SimpleCalenderDayValidator> {
        override fun createFromParcel(parcel: Parcel): SimpleCalenderDayValidator {
            return SimpleCalenderDayValidator(
                parcel.readSerializable() as Calendar,
                parcel.readSerializable() as Calendar
            )
        }

        override fun newArray(size: Int): Array<SimpleCalenderDayValidator?> {
            return arrayOfNulls(size)
        }
    }

    override fun isValid(date: Long): Boolean {
        val calendar = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendar.timeInMillis = date
        val calenderDate = (calendar as GregorianCalendar).time
        // The picked instant is read in UTC, formatted through DateHelper and parsed as an Int; a
        // result that does not parse becomes 0.
        val calenderDateString =
            DateHelper.format(calenderDate, "", TimeZone.getTimeZone("UTC"))
                .toIntOrNull() ?: 0

        // The bounds go through the DateHelper overload that takes no time zone argument, and they
        // also fall back to 0 when they do not parse.
        val startDateString =
            DateHelper.format("", minDate.time).toIntOrNull() ?: 0
        val endDateString =
            DateHelper.format("", maxDate.time).toIntOrNull() ?: 0

        // Both ends are inclusive: with bounds 5 and 9, the values 5 and 9 pass while 4 and 10
        // fail.
        if (calenderDateString < startDateString) {
            return false
        }
        if (calenderDateString > endDateString) {
            return false
        }
        return true
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeSerializable(minDate as Serializable)
        out.writeSerializable(maxDate as Serializable)
    }
}
