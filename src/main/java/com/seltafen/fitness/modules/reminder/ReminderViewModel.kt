/*
 * Builds the reminder screens as LiveData lists of cells and writes the user's edits back to the
 * stored reminders in AppPreference. On creation it posts the overview list of built-in and custom
 * reminders, seeds default reminders when none are stored, and starts observing the repository so
 * that `reminders` mirrors the stored list. A call to setReminder picks one reminder, makes it
 * `selectedReminder` and posts its detail cells. onCellUpdate then changes that reminder's config
 * in place, reposts the detail list and saves. destroy must be called to remove the forever
 * observer that init registers.
 */
package com.seltafen.fitness.modules.reminder

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.components.BaseAggregateWrap
import com.seltafen.repository.core.AggregateRepository
import com.seltafen.repository.data.ModeKey
import com.seltafen.repository.data.Reminder
import com.seltafen.repository.data.ReminderConfig
import com.seltafen.repository.data.ReminderType
import com.seltafen.repository.prefs.AppPreference

/**
 * `prefs` is the only source and sink of reminder data here: it is read in init and by the
 * observer, and written by onCellUpdate and initLocalReminders.
 */
class ReminderViewModel(val app: Application, val prefs: AppPreference) : BaseScopeViewModel(app) {
    /**
     * Each emission, whatever its Resource state, replaces `reminders` with a fresh read from
     * prefs, so the list tracks storage rather than the emitted payload.
     */
    private val remindersObserver = Observer<Resource<BaseAggregateWrap>> {
        reminders.clear()
        reminders.addAll(prefs.savedReminders)
    }
    /**
     * The list and header pairs serve two screens: the overview of all reminders, and the detail
     * of the one chosen in setReminder.
     */
    val reminderListHeaderLD = MutableLiveData<ReminderHeaderCell>()
    val reminderListLD = MutableLiveData<List<ReminderCell>>()

    val reminderDetailHeaderLD = MutableLiveData<ReminderHeaderCell>()
    val reminderDetailLD = MutableLiveData<List<ReminderCell>>()

    /**
     * The week-day choices are built once and never reposted here.
     */
    val reminderWeekDayPicker =
            MutableLiveData<List<ReminderWeekDayCell>>(ReminderWeekDay.makeCells())

    /**
     * `reminders` starts empty and is filled only by remindersObserver, so setReminder finds
     * nothing until the repository has emitted once.
     */
    var reminders = mutableListOf<Reminder>()
    /**
     * `selectedReminder` is an element of `reminders`, not a copy, so edits to its config also
     * show up in the list that onCellUpdate saves.
     */
    var selectedReminder: Reminder? = null

    /**
     * The overview list is built from prefs before initLocalReminders runs, so on a first launch
     * with empty storage the seeded defaults are not yet in it.
     */
    init {
        val headerLabel = app.getString(R.string.reminders)
        reminderListHeaderLD.postValue(ReminderHeaderCell(headerLabel, true))
        // The third argument is true only for the final cell of each group, for example the last
        // enum value here and the last custom reminder below.
        val predefinedReminderCells =
                ReminderType.values().toList().mapIndexed { index, reminderType ->
                    ReminderTypeCell(reminderType, name(reminderType), index == ReminderType.values().size - 1)
                }
        // Only stored reminders whose type is CustomReminder become rows in the second group,
        // labelled with their own name.
        val customReminders = prefs.savedReminders
                .filter { it.type is ReminderType.CustomReminder }
        val customReminderCells = customReminders
                .mapIndexed { index, reminderType ->
                    ReminderTypeCell(
                            reminderType.type,
                            (reminderType.type as ReminderType.CustomReminder).name,
                            index == customReminders.size - 1
                    )
                }.toMutableList()
        // Row order: built-in types, separator, custom title, custom reminders, then the "+ add
        // more" row.
        val listCells = mutableListOf<ReminderCell>()
        listCells.addAll(predefinedReminderCells)
        listCells.add(ReminderSeparatorCell())
        listCells.add(CustomReminderTitleCell(app.getString(R.string.customReminderTitle)))
        listCells.addAll(customReminderCells)
        listCells.add(AddMoreListReminderCell("+ ${app.getString(R.string.addMore)}"))
        reminderListLD.postValue(listCells)
        // This runs before the observer is attached, so the first emission can already read the
        // seeded defaults.
        initLocalReminders()
        selectedReminder = null
        // observeForever ignores lifecycles, so the observer stays registered until destroy
        // removes it.
        AggregateRepository.observeReminders().observeForever(remindersObserver)
    }

    /**
     * Custom and any other unlisted types get "N/A", which is also the detail header setReminder
     * posts for a custom reminder.
     */
    private fun name(type: ReminderType): String =
            when (type) {
                ReminderType.Workout -> app.getString(R.string.workout)
                ReminderType.Nutrition -> app.getString(R.string.nutrition)
                ReminderType.CheckIn -> app.getString(R.string.checkinTitle)
                ReminderType.Measurement -> app.getString(R.string.measurementsTitle)
                ReminderType.Water -> app.getString(R.string.water)
                else -> "N/A"
            }

    private fun getWorkoutCells(reminder: Reminder): List<ReminderCell> {
        return getCheckInCells(reminder)
    }

    private fun getNutritionCells(reminder: Reminder): List<ReminderCell> {
        return getCheckInCells(reminder)
    }

    /**
     * Workout, Nutrition and custom reminders reuse this layout, and getMeasurementCells builds
     * the same rows. Missing config values fall back to defaults, so the rows can always be drawn.
     */
    private fun getCheckInCells(reminder: Reminder): List<ReminderCell> {
        val enabled = reminder.config.enabled == true

        val typeId = reminder.type.typeId
        // A null or empty time becomes "1000". The time row below shows this raw string, not the
        // formatted `time`.
        val rawTime = reminder.config.time?.takeIf { it.isNotEmpty() } ?: "1000"
        val time = DateHelper.format24hr(rawTime)
        val rawDayOfWeek = reminder.config.dayOfWeek?: ""
        val dayOfMonth = reminder.config.dayOfMonth?: -1
        val dayOfMonthSuffix = "th"
        val dayOfWeek = ModeKey.fromModeName(reminder.config.mode ?: "")
        // Defaults: no day of week gives "Sun", and a day of month of -1 (or null) gives 13, so
        // the month row reads "13" with suffix "th".
        val day = rawDayOfWeek.takeIf { it.isNotEmpty() }?: "Sun"
        // A mode that maps to ModeKey.NONE is treated as WEEK, so a reminder with no mode opens on
        // "every week".
        val selectedDayOfWeek =
                dayOfWeek.takeIf { it != ModeKey.NONE } ?: ModeKey.WEEK
        val selectedDayOfMonth = dayOfMonth.takeIf { it != -1 } ?: 13
        val modePickerCells =
                listOf(
                        ReminderPickerCell(
                                app.getString(R.string.reminderModeEveryMonth),
                                ModeKey.MONTH,
                                reminder.type
                        ),
                        ReminderPickerCell(
                                app.getString(R.string.reminderModeEveryWeek),
                                ModeKey.WEEK,
                                reminder.type
                        ),
                        ReminderPickerCell(
                                app.getString(R.string.reminderModeEveryWeeks, "2"),
                                ModeKey.WEEK2,
                                reminder.type
                        ),
                        ReminderPickerCell(
                                app.getString(R.string.reminderModeEveryWeeks, "4"),
                                ModeKey.WEEK4,
                                reminder.type
                        ),
                        ReminderPickerCell(
                                app.getString(R.string.reminderModeEveryWeeks, "6"),
                                ModeKey.WEEK6,
                                reminder.type
                        ),
                )
        // If the chosen mode matches none of the five pickers, the first one (every month) is
        // shown as selected.
        val selectedMode =
                modePickerCells.firstOrNull { it.mode == selectedDayOfWeek } ?: modePickerCells.first()

        val cells = mutableListOf<ReminderCell>()
        cells.add(
                ReminderSwitchCell(app.getString(R.string.reminderSwitchTitle), enabled)
        )
        cells.add(DayBeforeCheckInCell(false))

        cells.add(ReminderSeparatorCell())
        cells.add(
                ReminderDescriptionCell(
                        "CheckIn Desc"
                )
        )
        cells.add(ReminderSeparatorCell())
        cells.add(
                ReminderModePickerCell(
                        app.getString(R.string.reminderModeOnce),
                        modePickerCells,
                        selectedMode
                )
        )
        val l = mutableListOf<ReminderCell>()
        // Only MONTH mode shows a day-of-month row. Every weekly mode shows a day-of-week row
        // holding the capitalized day, for example "Sun".
        if (selectedDayOfWeek == ModeKey.MONTH) {
            l.add(
                    DayOfMonthCell(
                            app.getString(R.string.day).capitalize(),
                            selectedDayOfMonth.toString(),
                            dayOfMonthSuffix,
                            selectedDayOfMonth
                    )
            )
        } else {
            l.add(DayOfWeekCell(app.getString(R.string.day).capitalize(), day.capitalize(), "", day))
        }
        // The time row always follows the day row and is passed the unformatted time string.
        l.add(TimeOfDayCell(app.getString(R.string.time).capitalize(), rawTime, "am"))
        cells.addAll(l)
        return cells
    }

    /**
     * Same defaults and rows as getCheckInCells: time "1000", day "Sun", day of month 13, and
     * weekly mode when none is set.
     */
    private fun getMeasurementCells(reminder: Reminder): List<ReminderCell> {
        val enabled = reminder.config.enabled == true

        val typeId = reminder.type.typeId
        val rawTime = reminder.config.time?.takeIf { it.isNotEmpty() } ?: "1000"
        val time = DateHelper.format24hr(rawTime)
        val rawDayOfWeek = reminder.config.dayOfWeek?: ""
        val dayOfMonth = reminder.config.dayOfMonth?: -1
        val dayOfMonthSuffix = "th"
        val dayOfWeek = ModeKey.fromModeName(reminder.config.mode ?: "")
        val rawDay = rawDayOfWeek.takeIf { it.isNotEmpty() }?: "Sun"
        val selectedRawDayOfWeek =
                dayOfWeek.takeIf { it != ModeKey.NONE } ?: ModeKey.WEEK
        val selectedDayOfMonth = dayOfMonth.takeIf { it != -1 } ?: 13
        val modePickerCells =
                listOf(
                        ReminderPickerCell(
                                app.getString(R.string.reminderModeEveryMonth),
                                ModeKey.MONTH,
                                reminder.type
                        ),
                        ReminderPickerCell(
                                app.getString(R.string.reminderModeEveryWeek),
                                ModeKey.WEEK,
                                reminder.type
                        ),
                        ReminderPickerCell(
                                app.getString(R.string.reminderModeEveryWeeks, "2"),
                                ModeKey.WEEK2,
                                reminder.type
                        ),
                        ReminderPickerCell(
                                app.getString(R.string.reminderModeEveryWeeks, "4"),
                                ModeKey.WEEK4,
                                reminder.type
                        ),
                        ReminderPickerCell(
                                app.getString(R.string.reminderModeEveryWeeks, "6"),
                                ModeKey.WEEK6,
                                reminder.type
                        ),
                )
        val selectedMode =
                modePickerCells.firstOrNull { it.mode == selectedRawDayOfWeek } ?: modePickerCells.first()
        val cells = mutableListOf<ReminderCell>()
        cells.add(
                ReminderSwitchCell(app.getString(R.string.reminderSwitchTitle), enabled)
        )
        cells.add(DayBeforeCheckInCell(false))

        cells.add(ReminderSeparatorCell())
        cells.add(
                ReminderDescriptionCell(
                        "CheckIn Desc"
                )
        )
        cells.add(ReminderSeparatorCell())
        cells.add(
                ReminderModePickerCell(
                        app.getString(R.string.reminderModeOnce),
                        modePickerCells,
                        selectedMode
                )
        )
        val l = mutableListOf<ReminderCell>()
        if (selectedRawDayOfWeek == ModeKey.MONTH) {
            l.add(
                    DayOfMonthCell(
                            app.getString(R.string.day).capitalize(),
                            selectedDayOfMonth.toString(),
                            dayOfMonthSuffix,
                            selectedDayOfMonth
                    )
            )
        } else {
            l.add(DayOfWeekCell(app.getString(R.string.day).capitalize(), rawDay.capitalize(), "", rawDay))
        }
        l.add(TimeOfDayCell(app.getString(R.string.time).capitalize(), rawTime, "am"))
        cells.addAll(l)
        return cells
    }

    private fun getWaterCells(reminder: Reminder): List<ReminderCell> {
        val enabled = reminder.config.enabled == true

        // Water defaults: window "1200" to "2030", 6 reminders, or every 30 minutes. A count or
        // duration of zero or less also falls back to these.
        val start = reminder.config.from?.takeIf { it.isNotEmpty() } ?: "1200"
        val end = reminder.config.to?.takeIf { it.isNotEmpty() } ?: "2030"
        val count = reminder.config.count?.takeIf{ it > 0 }?: 6
        val interval = reminder.config.frequencyDuration?.takeIf { it > 0 } ?: 30
        val rawReminderMode = ModeKey.fromModeName(reminder.config.mode ?: "")
        // With no usable mode the water reminder opens in frequency mode.
        val selectedReminderMode = rawReminderMode.takeIf { it != ModeKey.NONE }?: ModeKey.FREQUENCY
        val modePickerCells =
                listOf(
                        ReminderPickerCell(
                                app.getString(R.string.reminderModeFrequency),
                                ModeKey.FREQUENCY,
                                reminder.type
                        ),
                        ReminderPickerCell(
                                app.getString(R.string.reminderModeNoOfReminders),
                                ModeKey.COUNT,
                                reminder.type
                        )
                )
        val selectedMode =
                modePickerCells.firstOrNull { it.mode == selectedReminderMode } ?: modePickerCells.first()
        // One row shows either value. In FREQUENCY mode with no duration it reads "30" "mins", and
        // in COUNT mode with count 0 it reads "6" "times".
        val selectedInterval = if (selectedReminderMode == ModeKey.FREQUENCY) {interval} else {count}
        val dayIntervalCell =
                DayIntervalCell(
                        app.getString(R.string.reminderEvery),
                        selectedInterval.toString(),
                        if (selectedReminderMode == ModeKey.FREQUENCY) "mins" else "times",
                        selectedReminderMode,
                        selectedInterval
                )
        val cells = mutableListOf<ReminderCell>()
        cells.add(
                ReminderSwitchCell(app.getString(R.string.reminderSwitchTitle), enabled)
        )
        cells.add(DayBeforeCheckInCell(false))
        cells.add(ReminderSeparatorCell())
        cells.add(
                ReminderIntervalPickerCell(
                        app.getString(R.string.remindMeByTitle),
                        modePickerCells,
                        selectedMode
                )
        )
        cells.add(dayIntervalCell)
        // The water list ends at the interval row, with no day or time rows.
        return cells
    }

    private fun getCustomReminderCells(reminder: Reminder) = getCheckInCells(reminder)

    /**
     * The header is posted even when no reminder matches. In that case the detail list and
     * `selectedReminder` keep their previous values.
     */
    fun setReminder(type: ReminderType) {
        reminderDetailHeaderLD.postValue(ReminderHeaderCell(name(type), true))
        // The first reminder with an equal type and the same typeId is chosen. Until the observer
        // has filled `reminders` this finds nothing.
        val reminder = reminders.find { it.type == type && it.type.typeId == type.typeId }
        reminder?.let {
            selectedReminder = reminder
            // Water and Measurement get their own builders; Workout, Nutrition, CheckIn and every
            // other type use the check-in layout.
            val cells = when (type) {
                ReminderType.Workout -> getWorkoutCells(reminder)
                ReminderType.Nutrition -> getNutritionCells(reminder)
                ReminderType.CheckIn -> getCheckInCells(reminder)
                ReminderType.Measurement -> getMeasurementCells(reminder)
                ReminderType.Water -> getWaterCells(reminder)
                else -> getCustomReminderCells(reminder)
            }
            reminderDetailLD.postValue(cells)
        }
    }

    /**
     * Applies one edited cell to `selectedReminder`'s config, then reposts the detail list and
     * saves all reminders.
     */
    fun onCellUpdate(cell: Cell) {
        if (cell !is ReminderCell) return
        // It reads the current LiveData value. postValue only updates it after the main thread
        // dispatches, so a very fast first edit can find no list and return.
        val cachedCells = reminderDetailLD.value?.toMutableList() ?: return
        val config = selectedReminder?.config ?: return
        // The snapshot lets the equality check below spot a real change. That relies on
        // ReminderConfig equality comparing its fields.
        val before = config.copy()
        when (cell) {
            is ReminderSwitchCell -> config.enabled = cell.enabled
            is TimeOfDayCell -> config.time = cell.value as String
            is ReminderModePickerCell -> config.mode = cell.selectedItem.mode.value
            is ReminderIntervalPickerCell -> config.mode = cell.selectedItem.mode.value
        }
        // A picker reports its choice again each time the list is bound: only a change is
        // posted and saved.
        if (config == before) return
        // The new cell replaces the first cached cell of the same class. This works because each
        // detail layout holds only one cell of each edited class.
        cachedCells[cachedCells.indexOfFirst { it.javaClass == cell.javaClass }] = cell
        // A new water mode changes the interval row too, so the water list is rebuilt.
        reminderDetailLD.postValue(if (cell is ReminderIntervalPickerCell) getWaterCells(selectedReminder!!) else cachedCells)
        // The whole `reminders` list is saved. The edited config sits inside it, since
        // `selectedReminder` came from this list.
        prefs.savedReminders = reminders
    }

    /**
     * Call this when the model is discarded; otherwise the forever observer keeps the model
     * reachable and keeps it updating.
     */
    fun destroy() {
        AggregateRepository.observeReminders().removeObserver(remindersObserver)
    }

    /**
     * Seeds five built-in reminders only when storage is empty, leaving existing data alone. The
     * local `reminders` list shadows the field, so the field is filled later by the observer.
     */
    private fun initLocalReminders() {
        if (prefs.savedReminders.isEmpty()) {
            val reminders = listOf(
                    Reminder(
                            type = ReminderType.Workout,
                            config = ReminderConfig(true, "days", false, "1400")
                    ),
                    Reminder(
                            type = ReminderType.Nutrition,
                            config = ReminderConfig(true, "days", false, "1400")
                    ),
                    Reminder(
                            type = ReminderType.CheckIn,
                            config = ReminderConfig(true, "2_week", false, "1400")
                    ),
                    Reminder(
                            type = ReminderType.Measurement,
                            config = ReminderConfig(true, "4_week", false, "1400")
                    ),
                    Reminder(
                            type = ReminderType.Water,
                            config = ReminderConfig(
                                    true,
                                    "frequency",
                                    false,
                                    from = "1400",
                                    to = "2000"
                            )
                    )
            )
            // Writing to prefs here does not post to reminderListLD. The overview list was already
            // built in init from the empty store.
            prefs.savedReminders = reminders
        }
    }

}
