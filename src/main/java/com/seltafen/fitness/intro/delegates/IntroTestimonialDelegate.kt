/*
 * Renders a horizontal rail of testimonials inside the intro list. The delegate claims
 * TestimonialRailCell items and inflates the rail layout. On each bind it gives the rail's inner
 * RecyclerView a new IntroTestimonialAdapter filled with the cell's items. The constructor's
 * OnCellClickListner is handed on to that adapter, so taps on inner cards reach the same listener.
 */
package com.seltafen.fitness.intro.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.intro.TestimonialRailCell
import com.seltafen.fitness.intro.adapters.IntroTestimonialAdapter
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.seltafen.fitness.ui.views.SpaceItemDecoration
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class IntroTestimonialDelegate(val onCellClickListener: OnCellClickListner) :
    AbsListItemAdapterDelegate<TestimonialRailCell, Cell, IntroTestimonialDelegate.IntroTestimonialRailHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is TestimonialRailCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): IntroTestimonialRailHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_intro_transformation_rail, parent, false)
        return IntroTestimonialRailHolder(view);
    }

    override fun onBindViewHolder(
        item: TestimonialRailCell,
        holder: IntroTestimonialRailHolder,
        payloads: MutableList<Any?>
    ) {
        holder.bind(item)
    }

    inner class IntroTestimonialRailHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: TestimonialRailCell) {
            itemView.run {

                // A fresh adapter per bind means a recycled rail never shows items from the cell
                // it held before.
                val adapter = IntroTestimonialAdapter(onCellClickListener)

                adapter.setData(item.items)

                findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
                // The itemDecorationCount check stops a recycled rail from collecting another
                // spacing decoration on every bind. card_margin_end is the first value and 0 the
                // second.
                if (findViewById<RecyclerView>(R.id.recyclerView).itemDecorationCount < 1) {
                    findViewById<RecyclerView>(R.id.recyclerView)
                        .addItemDecoration(
                            SpaceItemDecoration(
                                context.getResources().getDimensionPixelOffset(R.dimen.card_margin_end),
                                0
                            )
                        )
                }
            }

        }
    }
}
