/*
 * Shows a bottom sheet of seven weekday checkboxes labelled with the locale's full weekday names.
 * The layout is inflated in onCreateView, and the labels are filled in onViewCreated, once the
 * view and its checkboxes exist.
 */
package com.seltafen.fitness.reminder

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import com.seltafen.fitness.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.text.DateFormatSymbols
import java.util.Calendar

class WeekdaySheetFragment : BottomSheetDialogFragment() {

    companion object {
        fun instance(): WeekdaySheetFragment {
            return WeekdaySheetFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_weekday_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The no-argument constructor uses the default locale, so the labels follow the device
        // language.
        val symbols = DateFormatSymbols()
        val weekdays = symbols.weekdays
        // getWeekdays returns an array indexed by the Calendar constants, SUNDAY = 1 through
        // SATURDAY = 7. Index 0 matches no branch and is skipped. For example, with an English
        // locale, index 2 gives "Monday", which goes on weekDayMon.
        for (i in weekdays.indices) {
            val day = weekdays[i]
            // The when has no else branch, so any index that is not a Calendar weekday constant
            // changes nothing.
            when (i) {
                Calendar.SUNDAY -> {
                    requireView().findViewById<AppCompatCheckBox>(R.id.weekDaySun).text = day
                }
                Calendar.MONDAY -> {
                    requireView().findViewById<AppCompatCheckBox>(R.id.weekDayMon).text = day
                }
                Calendar.TUESDAY -> {
                    requireView().findViewById<AppCompatCheckBox>(R.id.weekDayTue).text = day
                }
                Calendar.WEDNESDAY -> {
                    requireView().findViewById<AppCompatCheckBox>(R.id.weekDayWed).text = day
                }
                Calendar.THURSDAY -> {
                    requireView().findViewById<AppCompatCheckBox>(R.id.weekDayThu).text = day
                }
                Calendar.FRIDAY -> {
                    requireView().findViewById<AppCompatCheckBox>(R.id.weekDayFri).text = day
                }
                Calendar.SATURDAY -> {
                    requireView().findViewById<AppCompatCheckBox>(R.id.weekDaySat).text = day
                }
            }
        }

        requireView().findViewById<AppCompatCheckBox>(R.id.weekDaySun).setOnCheckedChangeListener { buttonView, isChecked ->

        }
    }
}
