/*
 * Renders GridItemCell entries as selectable grid cards, binding each cell's
 * OnBoardingResponse.Items through CardAdapterViewHolder. Every holder gets the click callback
 * when it is created. onBindViewHolder passes the item together with the holder's adapter position
 * at bind time. A selected card shows the highlight background and color, and other cards show the
 * default look. Tapping an unselected card reports its position, while taps on an already selected
 * card do nothing.
 */
package com.seltafen.fitness.modules.profile.onboarding.view.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.profile.onboarding.cell.GridItemCell
import com.seltafen.fitness.modules.profile.onboarding.model.OnBoardingResponse
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.cell_grid_item.view.*

class GridItemDelegate(private val  onGridItemClick: (Int) -> Unit) : AbsListItemAdapterDelegate<GridItemCell, Cell, GridItemDelegate.CardAdapterViewHolder>() {
    // Last position checked by isForViewType
    private var pos = 0
    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val v: View = inflater.inflate(R.layout.cell_grid_item, parent,false)
        return CardAdapterViewHolder(v, onGridItemClick)
    }


    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        pos = position
        return item is GridItemCell
    }

    override fun onBindViewHolder(
        item: GridItemCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>,
    ) {
        // Hands over the holder's own adapter position, and clicks report that value.
        holder.bind(item.items, holder.adapterPosition)
    }

    class CardAdapterViewHolder(itemView: View, val onGridItemClick: (Int) -> Unit) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * pos is fixed for this binding, so a click reports the index the card had when bound, not
         * its current one.
         */
        fun bind(item: OnBoardingResponse.Items, pos: Int) {
            val context = itemView.context
            itemView.apply {
                tvGridTitle.text = item.title
                // Both branches set background and text color, so a recycled card never keeps the
                // previous item's highlight.
                if (item.isSelected) {
                    gridLayoutView.background = ContextCompat.getDrawable(context, R.drawable.grid_click_background)
                    tvGridTitle.setTextColor(resources.getColor(R.color.fd_highlight))
                } else {
                    gridLayoutView.background = ContextCompat.getDrawable(context, R.drawable.grid_default_background)
                    tvGridTitle.setTextColor(resources.getColor(R.color.quantum_black_100))
                }

                gridLayoutView.setOnClickListener {
                    // isSelected is read from the item when the card is tapped, so a selected card
                    // ignores taps. The look only changes when the card is bound again.
                    if (!item.isSelected) {
                        onGridItemClick.invoke(pos)
                    }
                }
            }

        }
    }
}
