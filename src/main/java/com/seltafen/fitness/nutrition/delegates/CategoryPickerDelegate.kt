/*
 * Shows each CategoryPickCell as a single row holding the cell's tagValue, and forwards a tap on
 * the row to the OnCellSelectListener given to the delegate. isForViewType restricts the delegate
 * to that cell type, and onCreateViewHolder inflates the category-pick layout for it.
 */
package com.seltafen.fitness.nutrition.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.CategoryPickCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.item_meal_category_pick.view.*

class CategoryPickerDelegate(
    val onCellSelectListener: OnCellSelectListener
) :
    AbsListItemAdapterDelegate<CategoryPickCell, Cell, CategoryPickerDelegate.CardAdapterViewHolder>() {

    // Any other Cell type is left for other delegates.
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is CategoryPickCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_meal_category_pick, parent, false)
        return CardAdapterViewHolder(view)
    }

    override fun onBindViewHolder(
        item: CategoryPickCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class CardAdapterViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(item: CategoryPickCell) {
            with(itemView) {
                this.mealCategory.text = item.tagValue
                // The listener is set again on each bind, so the captured item always matches the
                // cell now shown in this reused row.
                setOnClickListener { onCellSelectListener.onCellSelected(item) }
            }
        }
    }
}
