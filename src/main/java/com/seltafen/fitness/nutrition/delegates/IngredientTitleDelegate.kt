/*
 * Renders IngredientsTitleCell section headers in a delegate-based RecyclerView adapter. The
 * delegate claims those cells, inflates the ingredient title layout and hands each cell to a
 * nested holder that keeps no state of its own. Binding sets the title and a prep-time label, and
 * it adjusts the title's top margin depending on whether the header comes first.
 */
package com.seltafen.fitness.nutrition.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.IngredientsTitleCell
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.utils.toSpannedDurationFormat
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.cell_ingredient_title.view.*

class IngredientTitleDelegate :
    AbsListItemAdapterDelegate<IngredientsTitleCell, Cell, IngredientTitleDelegate.CardAdapterViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        return CardAdapterViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_ingredient_title, parent, false)
        )
    }

    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean = item is IngredientsTitleCell

    override fun onBindViewHolder(
        item: IngredientsTitleCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    // Nested rather than inner because binding needs nothing from the delegate.
    class CardAdapterViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        fun bind(item: IngredientsTitleCell) {
            with(itemView) {
                // A null prep time counts as 0 and passes false to Visibility for the label, yet
                // the text is still rewritten so a recycled view never keeps an older duration.
                val prepTime = item.prepTime ?: 0L
                tvCellTitle.text = item.title
                Visibility(prepTime > 0, tvPrepTime)
                // The first header gets a top margin of 0, while later ones get dimen_20 converted
                // to pixels to space them from the section above.
                tvPrepTime.text = prepTime.toSpannedDurationFormat(context)
                (tvCellTitle.layoutParams as ConstraintLayout.LayoutParams).topMargin =
                    if (item.firstElement)
                        0
                    else itemView.context.resources.getDimensionPixelOffset(R.dimen.dimen_20)
            }
        }
    }
}
