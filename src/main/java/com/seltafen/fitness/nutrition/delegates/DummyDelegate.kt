/*
 * Draws a DummyCell as a bare View of fixed height, built in code without a layout file.
 */
package com.seltafen.fitness.nutrition.delegates

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.DummyCell
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * An empty top row that keeps the header clear of the back button when there is no media.
 */
class DummyDelegate :
    AbsListItemAdapterDelegate<DummyCell, Cell, DummyDelegate.DummyViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean =
        item is DummyCell

    override fun onCreateViewHolder(parent: ViewGroup): DummyViewHolder {
        val view = View(parent.context)
        // The view is full width and dimen_60 tall, converted to pixels from the dimension
        // resource; this height is all the row contributes.
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            parent.resources.getDimensionPixelSize(R.dimen.dimen_60)
        )
        return DummyViewHolder(view)
    }

    /**
     * Nothing to bind: the view has no content, and its size is set once at creation.
     */
    override fun onBindViewHolder(item: DummyCell, holder: DummyViewHolder, payloads: MutableList<Any>) {}

    class DummyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
