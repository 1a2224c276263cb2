/*
 * Renders an OrSeparatorCell as either an "or" label or a plain separator line, using one inflated
 * layout for both. The adapter picks this delegate through isForViewType and inflates the row in
 * onCreateViewHolder. onBindViewHolder then passes the cell to the holder, which toggles the two
 * child views with opposite flags taken from item.isOr().
 */
package com.seltafen.fitness.nutrition.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.OrSeparatorCell
import com.seltafen.fitness.support.extension.toggleVisibility
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class OrSeparatorDelegate(val addPaddingToSeparator: Boolean = false) :
    AbsListItemAdapterDelegate<OrSeparatorCell, Cell, OrSeparatorDelegate.HeaderViewHolder>() {

    inner class HeaderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Both views are toggled on every bind because holders are recycled. Setting only one
         * would leave the other with whatever state an earlier cell gave it.
         */
        fun bind(item: OrSeparatorCell) = with(itemView) {
            findViewById<AppCompatTextView>(R.id.holderOR).toggleVisibility(
                item.isOr()
            )
            findViewById<View>(R.id.holderSeparator).toggleVisibility(
                !item.isOr()
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): HeaderViewHolder = HeaderViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_item_suggested_meal_seperator, parent, false)
    )

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is OrSeparatorCell
    }

    override fun onBindViewHolder(
        item: OrSeparatorCell,
        holder: HeaderViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }
}
