/*
 * Renders an AddedFoodItemCell as a card row in a list built from adapter delegates. isForViewType
 * claims only that cell type, onCreateViewHolder inflates the card layout, and onBindViewHolder
 * passes each cell to the holder's bind. bind fills in the quantity, name and serving texts and
 * wires the clicks. The plus and minus buttons report to the add/remove listener, while a tap
 * anywhere else on the row goes to the cell-select listener. The quantity decides which controls
 * appear, how the plus button looks and the serving amount shown.
 */
package com.seltafen.fitness.nutrition.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.AddedFoodItemCell
import com.seltafen.fitness.nutrition.adapters.NutritionPickerAdapter
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.seltafen.repository.components.localUnit
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.card_add_meal_item.view.*

class AddedFoodItemDelegate(
    val onCellSelectListener: OnCellSelectListener,
    val onAddRemoveMealListener: NutritionPickerAdapter.AddRemoveMealListener
) :
    AbsListItemAdapterDelegate<AddedFoodItemCell, Cell, AddedFoodItemDelegate.CardAdapterViewHolder>() {

    // Only AddedFoodItemCell matches, so this delegate is never asked to bind any other kind of
    // Cell.
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is AddedFoodItemCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies layout params.
        val view = inflater.inflate(R.layout.card_add_meal_item, parent, false)
        return CardAdapterViewHolder(view)
    }

    // Payloads are ignored, so every bind redraws the whole row.
    override fun onBindViewHolder(
        item: AddedFoodItemCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    // It is an inner class so the click handlers can reach the delegate's two listeners.
    inner class CardAdapterViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(cellItem: AddedFoodItemCell) {
            with(itemView) {
                // The test uses the quantity after format and localeDouble rather than the raw
                // value, so it follows the text that qtyAddText is given.
                Visibility(
                    cellItem.quantity.format().localeDouble() > 0.0,
                    minusButton,
                    qtyAddText
                )
                qtyAddText.text = cellItem.quantity.format()
                // The plus button's style checks the raw quantity, unlike the visibility test
                // above.
                if (cellItem.quantity > 0.0) {
                    plusButton.setBackgroundResource(R.drawable.add_item_btn_background)
                    plusButton.setImageResource(R.drawable.ic_add_icon_white)
                } else {
                    plusButton.setBackgroundResource(R.drawable.remove_item_btn_background)
                    plusButton.setImageResource(R.drawable.ic_add_icon_blue)
                }
                // The name is null when either the cell's recipe or the nested recipe is null.
                tvMeal.text = cellItem.recipe?.recipe?.displayNameLocalized
                // An item without a quantity yet is shown as a single serving
                var actualQty = cellItem.quantity
                if (cellItem.quantity == 0.0) actualQty = 1.0
                primaryQty.text = actualQty.format()
                primaryUnit.text = cellItem.recipe?.tagValue
                cellItem.recipe?.recipe?.let {
                    // With servingSize 100 and actualQty 2, the value 200 goes through
                    // localUnit(servingUnit) and format and is then placed into text_slashValues.
                    // A serving size of zero or less hides both secondary views. When the nested
                    // recipe is null, this whole block is skipped and those views are left as they
                    // are.
                    if (it.servingSize > 0) {
                        secondaryQty.text = context.getString(
                            R.string.text_slashValues,
                            (it.servingSize * actualQty).localUnit(it.servingUnit).format()
                        )
                        secondaryUnit.text = it.servingUnit.localUnit()
                        Visibility(true, secondaryQty, secondaryUnit)
                    } else {
                        Visibility(false, secondaryQty, secondaryUnit)
                    }
                }

                // This row type never shows the separator.
                Visibility(false, seperator)
                // The listeners are replaced on every bind, so each one captures the cell now
                // shown in this reused view.
                plusButton.setOnClickListener {
                    onAddRemoveMealListener.onItemAdded(cellItem)
                }
                minusButton.setOnClickListener {
                    onAddRemoveMealListener.onItemRemoved(cellItem)
                }

                setOnClickListener { onCellSelectListener.onCellSelected(cellItem) }
            }
        }
    }
}
