/*
 * Builds one title string for a NutritionTitleCell and writes it into tvTitle in the cell_title
 * layout. The text starts from the nutrition string resource and appends the serving quantity and
 * the serving size only when each of them is positive.
 */
package com.seltafen.fitness.nutrition.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.NutritionTitleCell
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.localUnit
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.cell_title.view.*

class NutritionTitleDelegate :
    AbsListItemAdapterDelegate<NutritionTitleCell, Cell, NutritionTitleDelegate.CardAdapterViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.cell_title, parent, false)
        return CardAdapterViewHolder(view)
    }

    override fun isForViewType(item: Cell, items: List<Cell>, position: Int): Boolean {
        return item is NutritionTitleCell
    }

    override fun onBindViewHolder(
        item: NutritionTitleCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    class CardAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: NutritionTitleCell) {

            // Both values are formatted up front, even when the checks below leave them unused.
            val servingQTY = item.servingQty.format(2)
            val servingSize = item.servingSize.localUnit(item.servingUnit).format(2)
            val bullet = itemView.resources.getString(R.string.bullet)

            var title = itemView.context.getString(R.string.nutrition)
            if (item.servingQty > 0) {
                title += "  - " + servingQTY + " " + item.servingQtyUnit
            }
            // The separator before the size is the bullet string when a quantity was appended and
            // a plain dash otherwise. For example, servingQty 0 with servingSize 100 gives the
            // title, a space, a dash, two spaces, then the size and its local unit.
            title = if (item.servingSize > 0) {
                title + " "+ (if ((item.servingQty > 0)) bullet else "-") + "  " + servingSize + " " + item.servingUnit.localUnit()

            } else {
                title
            }
            itemView.tvTitle.text = title

        }
    }
}
