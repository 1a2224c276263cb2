/*
 * Registers reminder, add-more, separator and custom-title delegates; the first two report taps to
 * the one select listener. update replaces the whole list and redraws it.
 * reminderSeparatorDelegate at the end is a function, so each adapter, ReminderDetailAdapter
 * included, gets its own delegate instance.
 */
package com.seltafen.fitness.reminder

import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.reminder.CustomReminderTitleCell
import com.seltafen.fitness.modules.reminder.ReminderSeparatorCell
import com.seltafen.fitness.reminder.delegates.ReminderAddMoreDelegate
import com.seltafen.fitness.reminder.delegates.ReminderItemDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

/**
 * Reminder types, a separator, the custom reminders under their title and the add-more row.
 */
class ReminderListAdapter(onCellSelectListener: OnCellSelectListener) : ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(ReminderItemDelegate(onCellSelectListener))
            .addDelegate(ReminderAddMoreDelegate(onCellSelectListener))
            .addDelegate(reminderSeparatorDelegate())
            .addDelegate(adapterDelegateLayoutContainer<CustomReminderTitleCell, Cell>(R.layout.item_reminder_desc) {
                // Title rows only show text and react to no taps.
                bind { findViewById<AppCompatTextView>(R.id.tvTitle).text = item.title }
            })
        items = emptyList()
    }

    fun update(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }
}

/**
 * The empty block binds nothing; the delegate only gives ReminderSeparatorCell its layout.
 */
fun reminderSeparatorDelegate() =
    adapterDelegateLayoutContainer<ReminderSeparatorCell, Cell>(R.layout.separator_space_with_borders) {}
