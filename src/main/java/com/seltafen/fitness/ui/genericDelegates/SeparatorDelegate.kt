/*
 * Shows a blank spacer for each SeparatorCell. Its height comes from the cell in dp and is
 * converted to pixels on every bind. Its top and bottom borders are shown or removed from the
 * display together.
 */
package com.seltafen.fitness.ui.genericDelegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.genericCells.SeparatorCell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.separator_space_with_borders.view.*

class SeparatorDelegate :
    AbsListItemAdapterDelegate<SeparatorCell, Cell, SeparatorDelegate.SeperatorDelegateViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup): SeperatorDelegateViewHolder {
        return SeperatorDelegateViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.separator_space_with_borders,
                parent,
                false
            )
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is SeparatorCell
    }

    // Every bind sets both the height and the borders, so a reused holder takes everything from
    // the cell it now shows.
    override fun onBindViewHolder(
        item: SeparatorCell,
        holder: SeperatorDelegateViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    class SeperatorDelegateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: SeparatorCell) {
            // Convert the height from dp to px, rounded
            val density = itemView.context.resources.displayMetrics.density
            // toInt truncates, so adding 0.5 rounds to the nearest pixel: a height of 8 at density
            // 2.75 gives 22.5 and becomes 22, and 5 at density 1.5 gives 8.0 and becomes 8.
            itemView.clSeperator.layoutParams.height =
                (item.seperatorHeight * density + 0.5f).toInt()
            // Borders are switched on when borders is true and hidden otherwise.
            if (item.borders) {
                itemView.topBorder.visibility = View.VISIBLE
                itemView.bottomBorder.visibility = View.VISIBLE
            } else {
                // GONE, unlike INVISIBLE, gives up the space the borders took, leaving only the
                // spacer's own height.
                itemView.topBorder.visibility = View.GONE
                itemView.bottomBorder.visibility = View.GONE
            }
        }
    }
}
