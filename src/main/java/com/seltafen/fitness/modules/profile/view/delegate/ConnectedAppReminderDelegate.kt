/*
 * Adapter delegate that draws ConnectedAppReminderCell items as a row whose switch shows the
 * cell's reminderEnabled flag. The callback fires when the switch is toggled, or when the row is
 * tapped, since that tap is passed on to the switch. It calls the constructor's lambda with the
 * bound cell, and the lambda is not given the new checked state, so it must work that out itself.
 */
package com.seltafen.fitness.modules.profile.view.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.modules.profile.cell.ConnectedAppReminderCell
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class ConnectedAppReminderDelegate(private val setOnCellClick: (cell: ConnectedAppReminderCell) -> Unit) :
    AbsListItemAdapterDelegate<ConnectedAppReminderCell, Cell, ConnectedAppReminderDelegate.ConnectedAppViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): ConnectedAppViewHolder {
        return ConnectedAppViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_connected_app_reminder, parent, false), setOnCellClick
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is ConnectedAppReminderCell
    }

    override fun onBindViewHolder(
        item: ConnectedAppReminderCell,
        holder: ConnectedAppViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    class ConnectedAppViewHolder(
        itemView: View,
        private val setOnCellClick: (cell: ConnectedAppReminderCell) -> Unit
    ) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(item: ConnectedAppReminderCell) {
            // The old listener is removed before isChecked is set, so restoring a recycled row's
            // state does not fire the callback for a cell the user never touched.
            itemView.findViewById<SwitchCompat>(R.id.swSwitch).setOnCheckedChangeListener(null)
            itemView.findViewById<SwitchCompat>(R.id.swSwitch).isChecked = item.reminderEnabled
            itemView.findViewById<SwitchCompat>(R.id.swSwitch)
                .setOnCheckedChangeListener { buttonView, isChecked ->
                    setOnCellClick.invoke(item)
                }
            itemView.findViewById<ConstraintLayout>(R.id.parentLayout).setOnClickListener {
                // performClick toggles the switch, which fires the checked listener set above, so
                // a row tap reaches the callback through that one path.
                itemView.findViewById<SwitchCompat>(R.id.swSwitch).performClick()
            }
        }


    }
}
