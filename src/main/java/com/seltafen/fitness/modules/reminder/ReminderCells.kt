/*
 * Defines the row models of the reminder list and detail screens, all typed as ReminderCell so one
 * adapter list can hold them. Most are plain holders. The var fields (name, enabled, isChecked,
 * selectedItem, value, day, interval) can be changed in place as the user edits a reminder.
 * Pickers hold their choices as ReminderPickerCell lists, with the current choice in selectedItem.
 * The time rows share ReminderTimeCell's name, value and notation.
 */
package com.seltafen.fitness.modules.reminder

import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.ModeKey
import com.seltafen.repository.data.ReminderType

/**
 * Rows of the reminder list and reminder detail screens.
 */
interface ReminderCell : Cell

class ReminderHeaderCell(val headerText: String, val canGoBack: Boolean) : ReminderCell

class ReminderTypeCell(val reminderType: ReminderType, val typeName: String, val isLast: Boolean) : ReminderCell

class ReminderSeparatorCell : ReminderCell

class CustomReminderTitleCell(val title: String) : ReminderCell

class AddMoreListReminderCell(val name: String) : ReminderCell

class AddMoreDetailReminderCell(val name: String) : ReminderCell

class ReminderNameCell(var name: String) : ReminderCell

class ReminderSwitchCell(val title: String, var enabled: Boolean) : ReminderCell

class DayBeforeCheckInCell(var enabled: Boolean) : ReminderCell

class SyncReminderCell(var isChecked: Boolean) : ReminderCell

class ReminderDescriptionCell(val desc: String) : ReminderCell

/**
 * One choice of a picker; the spinner shows its title.
 */
class ReminderPickerCell(val title: String, val mode: ModeKey, val type: ReminderType) : ReminderCell {
    /**
     * Overridden because an item's string form is what gets displayed; without it the row would
     * read as the class name and hash code.
     */
    override fun toString(): String = title
}

class ReminderModePickerCell(
    val name: String,
    val list: List<ReminderPickerCell>,
    var selectedItem: ReminderPickerCell
) : ReminderCell

class ReminderIntervalPickerCell(
    val name: String,
    val list: List<ReminderPickerCell>,
    var selectedItem: ReminderPickerCell
) : ReminderCell

/**
 * A titled value row (day, time, interval) shown as "value notation".
 */
abstract class ReminderTimeCell(
    val name: String,
    var value: Any,
    val notation: String,
    val isLast: Boolean = false
) : ReminderCell

/**
 * The time of day passes isLast = true, so among these subclasses it is the only time row built as
 * last; the others keep the default false.
 */
class TimeOfDayCell(name: String, value: String, notation: String) :
    ReminderTimeCell(name, value, notation, true)

class DayOfWeekCell(name: String, value: String, notation: String, var day: String) :
    ReminderTimeCell(name, value, notation)

class DayOfMonthCell(name: String, value: String, notation: String, var dayOfMonth: Int) :
    ReminderTimeCell(name, value, notation)

class DayIntervalCell(
    name: String,
    value: String,
    notation: String,
    val mode: ModeKey,
    var interval: Int
) : ReminderTimeCell(name, value, notation)

class ReminderWeekDayCell(val day: ReminderWeekDay, var isChecked: Boolean) : ReminderCell

enum class ReminderWeekDay {
    SUN, MON, TUE, WED, THU, FRI, SAT;

    companion object {
        /**
         * Builds one unchecked cell per weekday in declaration order, with SUN first, so index 0
         * is Sunday and index 6 is Saturday.
         */
        fun makeCells(): List<ReminderWeekDayCell> = values().map { ReminderWeekDayCell(it, false) }
    }
}
