/*
 * Sets the schedule detail header's title from the cell's text on each bind. Payloads are ignored,
 * so a partial update sets the same text as a full bind.
 */
package com.seltafen.fitness.explore.delegate

import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.ScheduleDetailHeaderCell
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder

internal class ScheduleHeaderItemBinder(private val holder: AdapterDelegateLayoutContainerViewHolder<ScheduleDetailHeaderCell>)
  : (List<Any>) -> Unit {

    override fun invoke(payloads: List<Any>) {
        val itemView = holder.itemView

        itemView.findViewById<AppCompatTextView>(R.id.tvTitle).text = holder.item.text
    }

}
