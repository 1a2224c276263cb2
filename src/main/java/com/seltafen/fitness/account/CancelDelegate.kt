/*
 * Renders the cancel row in a delegate-based list adapter. The delegate claims every CancelCell
 * and inflates item_cancel for it. On bind, it wires the tvCancel text view to hand the cell to
 * the listener given at construction, so only that text view, not the whole row, responds to taps.
 */
package com.seltafen.fitness.account

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.ui.cell.CancelCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class CancelDelegate(val onCellClickListner: OnCellClickListner) :
    AbsListItemAdapterDelegate<CancelCell, Cell, CancelDelegate.CancelViewHolder>() {

    /**
     * Only the item's type decides; position and the rest of the list are ignored, so a cancel row
     * anywhere in the list uses this delegate.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int) =
        item is CancelCell

    override fun onCreateViewHolder(parent: ViewGroup) =
        CancelViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_cancel, parent, false)
        )

    override fun onBindViewHolder(
        item: CancelCell,
        holder: CancelViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    /**
     * Declared inner so bind can reach the delegate's onCellClickListner.
     */
    inner class CancelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(cell: CancelCell) {
            // Each bind replaces the previous listener, so a recycled holder reports the cell it
            // currently shows.
            itemView.findViewById<AppCompatTextView>(R.id.tvCancel).setOnClickListener {
                onCellClickListner.onCellClick(cell)
            }
        }
    }
}
