/*
 * RecyclerView adapter over a fixed list of strings. Each row is the platform simple_list_item_1
 * TextView, and a tap reports that row's string.
 */
package com.seltafen.fitness.ui.helper

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * A plain list of strings; a tap hands the tapped string to onItemClick.
 */
class StringAdapter(
    private val items: List<String>,
    private val onItemClick: (String) -> Unit
) : RecyclerView.Adapter<StringAdapter.StringViewHolder>() {

    class StringViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    /**
     * The cast holds because that layout's root is a TextView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StringViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        return StringViewHolder(view)
    }

    override fun onBindViewHolder(holder: StringViewHolder, position: Int) {
        val item = items[position]
        holder.textView.text = item
        // The listener captures this position's string and is replaced on each rebind, so recycled
        // rows report their new item.
        holder.itemView.setOnClickListener { onItemClick(item) }
    }

    override fun getItemCount(): Int = items.size
}
