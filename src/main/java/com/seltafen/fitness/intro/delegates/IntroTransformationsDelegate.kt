/*
 * Renders a TransformationRailCell as a nested RecyclerView. Each bind builds a fresh
 * IntroTransformationAdapter from the cell's items, hands it the same click listener and attaches
 * it to the inner list. The inner list gets a single SpaceItemDecoration on its first bind.
 */
package com.seltafen.fitness.intro.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.intro.TransformationRailCell
import com.seltafen.fitness.intro.adapters.IntroTransformationAdapter
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.seltafen.fitness.ui.views.SpaceItemDecoration
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.item_intro_transformation_rail.view.*

class IntroTransformationsDelegate(val onCellClickListener: OnCellClickListner) :
    AbsListItemAdapterDelegate<TransformationRailCell, Cell, IntroTransformationsDelegate.IntroTransformationRailHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is TransformationRailCell
    }

    override fun onCreateViewHolder(parent: ViewGroup) = IntroTransformationRailHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.item_intro_transformation_rail, parent, false)
    )

    override fun onBindViewHolder(
        item: TransformationRailCell,
        holder: IntroTransformationRailHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class IntroTransformationRailHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: TransformationRailCell) {
            // A new adapter per bind means a recycled rail drops its old items instead of sharing
            // one adapter between cells.
            val adapter = IntroTransformationAdapter(onCellClickListener)
            adapter.setData(item.items)
            itemView.recyclerView.adapter = adapter

            // Decorations persist on a recycled holder's inner list, so without this check every
            // rebind would add another spacing and widen the gaps.
            if (itemView.recyclerView.itemDecorationCount < 1) {
                // card_margin_end is resolved in pixels and truncated to an integer by
                // getDimensionPixelOffset, then passed with 0 to SpaceItemDecoration.
                val reverseMargin =
                    itemView.context.resources.getDimensionPixelOffset(R.dimen.card_margin_end)
                itemView.recyclerView.addItemDecoration(
                    SpaceItemDecoration(
                        reverseMargin,
                        0
                    )
                )
            }
        }
    }
}
