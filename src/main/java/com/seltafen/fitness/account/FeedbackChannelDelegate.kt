/*
 * Renders one feedback channel row in a delegate-based list adapter. The delegate claims
 * FeedbackChannelCell items from the same Cell list that CancelDelegate reads, and each delegate
 * picks out its own subtype. On bind, it writes the channel label into tvTitle and makes the whole
 * row clickable, forwarding the cell to the listener passed in.
 */
package com.seltafen.fitness.account

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class FeedbackChannelDelegate(val onCellClickListner: OnCellClickListner) :
    AbsListItemAdapterDelegate<FeedbackChannelCell, Cell, FeedbackChannelDelegate.FeedbackChannelViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int) =
        item is FeedbackChannelCell

    override fun onCreateViewHolder(parent: ViewGroup) =
        FeedbackChannelViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_feedback_channel, parent, false)
        )

    /**
     * Payloads are ignored, so every bind is a full rebind of title and click listener.
     */
    override fun onBindViewHolder(
        item: FeedbackChannelCell,
        holder: FeedbackChannelViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class FeedbackChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(cell: FeedbackChannelCell) {
            itemView.findViewById<AppCompatTextView>(R.id.tvTitle).text = cell.channel.label
            // Here the whole row is the tap target, unlike the cancel row, where only tvCancel
            // listens. The listener is replaced on each rebind.
            itemView.setOnClickListener {
                onCellClickListner.onCellClick(cell)
            }
        }
    }
}
