/*
 * Renders IntroTitleCell rows in a delegate-based RecyclerView list. The adapter picks this
 * delegate for title cells and inflates item_intro_title, and the holder writes the title and
 * wires the see-all label to the shared click listener.
 */
package com.seltafen.fitness.intro.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.intro.IntroTitleCell
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.item_intro_title.view.*

class IntroTitleDelegate(val onCellClickListener: OnCellClickListner) :
    AbsListItemAdapterDelegate<IntroTitleCell, Cell, IntroTitleDelegate.IntroTitleViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is IntroTitleCell
    }

    // attachToRoot is false because RecyclerView attaches the view itself, while passing parent
    // still gives the root its layout params.
    override fun onCreateViewHolder(parent: ViewGroup) = IntroTitleViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_intro_title, parent, false)
    )

    override fun onBindViewHolder(
        item: IntroTitleCell,
        holder: IntroTitleViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class IntroTitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: IntroTitleCell) {
            itemView.tvTitle.text = item.title
            Visibility(item.showSeeAll, itemView.tvSeeAll)
            // The listener is set again on each bind, so a recycled holder reports the cell it now
            // shows and not an earlier one.
            itemView.tvSeeAll.setOnClickListener { onCellClickListener.onCellClick(item) }
        }
    }
}
