/*
 * Binds the intro cell that shows a horizontal list of purchasable packs. The outer adapter routes
 * IntroPacksCell items here through isForViewType, and onCreateViewHolder and onBindViewHolder
 * pass each cell to the holder's bind. bind builds a nested PlanPurchaseAdapter from the cell's
 * packs and forwards purchase interactions to the listener given to the delegate. It adds spacing
 * between items to the nested RecyclerView only once.
 */
package com.seltafen.fitness.intro.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.intro.IntroPacksCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.planpurchase.adapter.PlanPurchaseAdapter
import com.seltafen.fitness.ui.views.SpaceItemDecoration
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.item_intro_packs.view.*

class IntroPacksDelegate(
    val interactionListener: PlanPurchaseAdapter.PackPurchaseInteractionListener
) : AbsListItemAdapterDelegate<IntroPacksCell, Cell, IntroPacksDelegate.IntroPacksViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is IntroPacksCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): IntroPacksViewHolder {
        return IntroPacksViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_intro_packs, parent, false)
        )
    }

    override fun onBindViewHolder(
        item: IntroPacksCell,
        holder: IntroPacksViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class IntroPacksViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: IntroPacksCell) {

            itemView.apply {
                // Each bind creates a fresh nested adapter, so a recycled holder shows only the
                // current cell's packs.
                var adapter = PlanPurchaseAdapter(interactionListener, true)
                adapter.setData(item.packs)
                recyclerView.adapter = adapter
                // Decorations persist on the RecyclerView across binds, so without this check each
                // rebind of a recycled holder would add another spacing decoration. After three
                // binds there would be three.
                if (recyclerView.itemDecorationCount < 1) {
                    recyclerView.addItemDecoration(
                        SpaceItemDecoration(
                            context.resources.getDimensionPixelOffset(
                                R.dimen.card_margin_end
                            ), 0
                        )
                    )
                }
            }
        }
    }
}
