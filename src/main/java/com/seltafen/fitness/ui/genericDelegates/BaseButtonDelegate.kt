/*
 * Renders a BaseButtonCell as a single button in a list built from adapter delegates, showing the
 * cell's text and running one shared callback on every click.
 */
package com.seltafen.fitness.ui.genericDelegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.genericCells.BaseButtonCell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class BaseButtonDelegate(private val onClick: () -> Unit) :
    AbsListItemAdapterDelegate<BaseButtonCell, Cell, BaseButtonDelegate.BaseButtonViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): BaseButtonViewHolder {
        return BaseButtonViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.single_button_delegate, parent, false), onClick
        )
    }

    /**
     * Selects this delegate for any item that is a BaseButtonCell. The callback belongs to the
     * delegate rather than the cell, so every button row it draws invokes the same onClick.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is BaseButtonCell
    }

    override fun onBindViewHolder(
        item: BaseButtonCell,
        holder: BaseButtonViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item.buttonText)
    }

    class BaseButtonViewHolder(itemView: View, private val onClick: () -> Unit) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Looks the button up on each bind and replaces its listener, so a reused holder never
         * keeps one from an earlier bind.
         */
        fun bind(buttonText: String) {
            itemView.findViewById<AppCompatButton>(R.id.button).text = buttonText
            itemView.findViewById<AppCompatButton>(R.id.button)
                .setOnClickListener { onClick.invoke() }
        }
    }
}
