/*
 * Shows a SearchCell as a tappable row whose label is built from the cell's query, and forwards
 * taps to the OnCellSelectListener given at construction. The adapter routes SearchCell items here
 * through isForViewType and creates the holder from item_search_button. Each bind rewrites both
 * the text and the click listener.
 */
package com.seltafen.fitness.nutrition.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.SearchCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class SearchButtonDelegate(val onSearchListener: OnCellSelectListener) :
    AbsListItemAdapterDelegate<SearchCell, Cell, SearchButtonDelegate.HeaderViewHolder>() {
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is SearchCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): HeaderViewHolder {
        return HeaderViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_search_button, parent, false)
        )
    }

    override fun onBindViewHolder(
        item: SearchCell,
        holder: HeaderViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: SearchCell) {
            // The query is inserted into the search_btn_template string resource, so the wording
            // and the query's position in it come from resources rather than code.
            itemView.findViewById<AppCompatTextView>(R.id.tvSearch).text =
                itemView.resources.getString(R.string.search_btn_template, item.query)
            // The listener is replaced on every bind, so a recycled holder reports the cell it
            // shows now rather than one it showed earlier.
            itemView.setOnClickListener {
                onSearchListener.onCellSelected(item)
            }
        }
    }
}
