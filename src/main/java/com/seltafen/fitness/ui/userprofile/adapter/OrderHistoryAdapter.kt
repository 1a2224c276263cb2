/*
 * Lists orders with two delegates: OrderHistoryDelegate for order rows and an inline delegate for
 * the heading shown for an OrderPreviousItemCell. The adapter starts empty, and update swaps in a
 * new list.
 */
package com.seltafen.fitness.ui.userprofile.adapter

import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.modules.profile.cell.orderhistorycell.OrderPreviousItemCell
import com.seltafen.fitness.modules.profile.view.delegate.orderhistorydelegate.OrderHistoryDelegate
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

/**
 * Orders, with a heading above the previous ones.
 */
class OrderHistoryAdapter : ListDelegationAdapter<List<Cell>>() {

    init {
        // The heading delegate builds its text view in code, so its layout id 0 is never inflated.
        // Its empty block binds nothing because the text is fixed.
        delegatesManager.addDelegate(OrderHistoryDelegate())
            .addDelegate(adapterDelegateLayoutContainer<OrderPreviousItemCell, Cell>(0, layoutInflater = { parent, _ ->
                AppCompatTextView(parent.context).apply {
                    val padding = resources.getDimensionPixelOffset(R.dimen.dimen_20)
                    setPadding(padding, padding, padding, 0)
                    setText(R.string.previous_plans)
                }
            }) {})
        items = emptyList()
    }

    fun update(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }
}
