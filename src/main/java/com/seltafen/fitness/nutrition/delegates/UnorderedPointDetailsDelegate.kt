/*
 * Reuses the numbered point layout cell_point_desc for unnumbered details, turning it into a
 * bullet row on each bind.
 */
package com.seltafen.fitness.nutrition.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.UnorderedPointDetailsCell
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * A product detail as a bulleted point: the point row with a bullet in place of the number.
 */
class UnorderedPointDetailsDelegate :
    AbsListItemAdapterDelegate<UnorderedPointDetailsCell, Cell, UnorderedPointDetailsDelegate.PointViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean =
        item is UnorderedPointDetailsCell

    /**
     * Inflated with attachToRoot false, because RecyclerView attaches the item view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup) =
        PointViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_point_desc, parent, false))

    override fun onBindViewHolder(
        item: UnorderedPointDetailsCell,
        holder: PointViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    class PointViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: UnorderedPointDetailsCell) = with(itemView) {
            // INVISIBLE rather than GONE keeps the line's space in the layout, so the row keeps
            // its height while the line is hidden.
            findViewById<View>(R.id.bottomLine).visibility = View.INVISIBLE
            // The number button shows the bullet string in place of a step number; it is set on
            // every bind, so the text is the same for every row.
            findViewById<AppCompatButton>(R.id.tvPointNo).text = resources.getString(R.string.bullet)
            findViewById<TextView>(R.id.tvDesc).text = item.detail
        }
    }
}
