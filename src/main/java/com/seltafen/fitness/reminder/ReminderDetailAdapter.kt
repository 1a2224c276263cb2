/*
 * Builds one delegate per row kind at construction and starts with no items, so nothing is drawn
 * until update supplies cells. Separators come from reminderSeparatorDelegate, shared with
 * ReminderListAdapter.kt, and take no listener. Each update redraws every row.
 */
package com.seltafen.fitness.reminder

import com.seltafen.fitness.reminder.delegates.ReminderAddMoreInDetailDelegate
import com.seltafen.fitness.reminder.delegates.ReminderDayBeforeCheckInDelegate
import com.seltafen.fitness.reminder.delegates.ReminderDescDelegate
import com.seltafen.fitness.reminder.delegates.ReminderIntervalPickerDelegate
import com.seltafen.fitness.reminder.delegates.ReminderModePickerDelegate
import com.seltafen.fitness.reminder.delegates.ReminderNameDelegate
import com.seltafen.fitness.reminder.delegates.ReminderSwitchDelegate
import com.seltafen.fitness.reminder.delegates.ReminderSyncDelegate
import com.seltafen.fitness.reminder.delegates.ReminderTimeItemDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.seltafen.fitness.ui.cell.OnCellUpdateListener
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter

/**
 * The settings rows of one reminder; taps on day and time rows go to onCellSelectListener,
 * edits to onCellUpdateListener.
 */
class ReminderDetailAdapter(
    onCellSelectListener: OnCellSelectListener,
    onCellUpdateListener: OnCellUpdateListener
) : ListDelegationAdapter<List<Cell>>() {

    init {
        // Seven delegates, from switch to sync, report edits to the update listener; the time-item
        // and add-more delegates report to the select listener.
        delegatesManager.addDelegate(ReminderSwitchDelegate(onCellUpdateListener))
            .addDelegate(ReminderDayBeforeCheckInDelegate(onCellUpdateListener))
            .addDelegate(ReminderDescDelegate(onCellUpdateListener))
            .addDelegate(ReminderModePickerDelegate(onCellUpdateListener))
            .addDelegate(ReminderIntervalPickerDelegate(onCellUpdateListener))
            .addDelegate(ReminderNameDelegate(onCellUpdateListener))
            .addDelegate(ReminderSyncDelegate(onCellUpdateListener))
            .addDelegate(ReminderTimeItemDelegate(onCellSelectListener))
            .addDelegate(ReminderAddMoreInDetailDelegate(onCellSelectListener))
            .addDelegate(reminderSeparatorDelegate())
        // An empty list, not null, until the first update.
        items = emptyList()
    }

    /**
     * Replaces the list and redraws all rows, with no per-row diff or change animation.
     */
    fun update(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }
}
