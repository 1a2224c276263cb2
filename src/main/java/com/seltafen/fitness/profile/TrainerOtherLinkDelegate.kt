/*
 * Renders a trainer's extra links in a RecyclerView built with AdapterDelegates: the delegate
 * claims TrainerOtherLinkCell items and inflates their row, and its view holder binds the name,
 * the divider and a click that hands the link to the listener given at construction.
 */
package com.seltafen.fitness.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.OnLinkClickListener
import com.seltafen.fitness.R
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class TrainerOtherLinkDelegate(val onLinkClickListener: OnLinkClickListener) :
    AbsListItemAdapterDelegate<TrainerOtherLinkCell, Cell, TrainerOtherLinkDelegate.TrainerOtherLinkViewHolder>() {
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is TrainerOtherLinkCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): TrainerOtherLinkViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_trainer_other_link, parent, false)
        return TrainerOtherLinkViewHolder(
            view
        )
    }

    override fun onBindViewHolder(
        item: TrainerOtherLinkCell,
        holder: TrainerOtherLinkViewHolder,
        payloads: MutableList<Any>
    ) {
        // Payloads are ignored, so every bind redraws the whole row.
        holder.bind(item)
    }

    /**
     * Inner so the holder can reach onLinkClickListener of the enclosing delegate.
     */
    inner class TrainerOtherLinkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: TrainerOtherLinkCell) {
            itemView.apply {
                this.findViewById<AppCompatTextView>(R.id.tvOtherLinkName).text = item.name

                //handle the visibility of line
                Visibility(!item.isLastItem, findViewById<View>(R.id.bottomLine))

                // Set on every bind, replacing the listener of a recycled row's earlier item; a
                // cell with a null link makes the click do nothing.
                setOnClickListener {
                    val data = item.link ?: return@setOnClickListener
                    onLinkClickListener.onLinkClicked(data)
                }
            }
        }
    }
}
