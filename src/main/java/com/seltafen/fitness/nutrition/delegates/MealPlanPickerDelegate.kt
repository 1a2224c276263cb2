/*
 * Binds a meal row in a RecyclerView for picking meals, with plus and minus buttons. The adapter
 * routes MealPlanItemCell items here. bind fills in the name, the primary quantity and unit and,
 * when the recipe has a serving size, a secondary amount scaled by the quantity. Taps go to the
 * two listeners given to the constructor: button taps to onAddRemoveMealListener and row taps to
 * onCellSelectListener, each with the bound cell.
 */
package com.seltafen.fitness.nutrition.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.MealPlanItemCell
import com.seltafen.fitness.nutrition.adapters.NutritionPickerAdapter
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.seltafen.repository.components.localUnit
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class MealPlanPickerDelegate(
    val onCellSelectListener: OnCellSelectListener,
    val onAddRemoveMealListener: NutritionPickerAdapter.AddRemoveMealListener
) :
    AbsListItemAdapterDelegate<MealPlanItemCell, Cell, MealPlanPickerDelegate.CardAdapterViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.card_add_meal_item, parent, false)
        return CardAdapterViewHolder(
            view
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is MealPlanItemCell
    }

    override fun onBindViewHolder(
        item: MealPlanItemCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>,
    ) {
        holder.bind(item)
    }

    /**
     * The holder is inner so its click handlers can reach the delegate's listeners.
     */
    inner class CardAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(cellItem: MealPlanItemCell) {
            // The minus button and count appear only when the quantity, formatted and then parsed
            // back, is above 0. A positive value that formats to zero therefore keeps them hidden,
            // while the plus styling below tests the raw value.
            Visibility(
                cellItem.quantity.format().localeDouble() > 0.0,
                itemView.findViewById(R.id.minusButton),
                itemView.findViewById(R.id.qtyAddText)
            )
            itemView.findViewById<AppCompatTextView>(R.id.qtyAddText).text =
                cellItem.quantity.format()
            // A quantity above zero switches the plus button to the filled background with a white
            // icon; otherwise it uses the other background and a blue icon.
            if (cellItem.quantity > 0.0) {
                itemView.findViewById<AppCompatImageView>(R.id.plusButton)
                    .setBackgroundResource(R.drawable.add_item_btn_background)
                itemView.findViewById<AppCompatImageView>(R.id.plusButton)
                    .setImageResource(R.drawable.ic_add_icon_white)
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.plusButton)
                    .setBackgroundResource(R.drawable.remove_item_btn_background)
                itemView.findViewById<AppCompatImageView>(R.id.plusButton)
                    .setImageResource(R.drawable.ic_add_icon_blue)
            }

            itemView.findViewById<AppCompatTextView>(R.id.tvMeal).text =
                cellItem.recipe?.recipe?.displayNameLocalized

            // A quantity of exactly 0.0 falls back to the food item's quantity, then to the
            // alternative's. If both are null, primaryQty gets null text.
            val quantity = if (cellItem.quantity == 0.0) {
                cellItem.foodItem.quantity ?: cellItem.alternative?.quantity
            } else {
                cellItem.quantity
            }
            itemView.findViewById<AppCompatTextView>(R.id.primaryQty).text =
                quantity?.format()

            itemView.findViewById<AppCompatTextView>(R.id.primaryUnit).text =
                cellItem.recipe?.tagValue

            // Hidden first so a row without a recipe doesn't keep an earlier bind's secondary
            // amount.
            Visibility(
                false, itemView.findViewById(R.id.secondaryQty),
                itemView.findViewById(R.id.secondaryUnit)
            )
            cellItem.recipe?.recipe?.let {recipe ->
                if (recipe.servingSize > 0.0) {
                    // The secondary amount is servingSize times quantity (1.0 when quantity is
                    // null), passed through localUnit and a two-place format. For example,
                    // servingSize 100 with quantity 1.5 gives 150 before conversion, and the
                    // result is placed into text_slashValues.
                    itemView.findViewById<AppCompatTextView>(R.id.secondaryQty).text =
                        itemView.context.getString(
                            R.string.text_slashValues, (
                                    (recipe.servingSize * (quantity?:1.0)).localUnit(recipe.servingUnit).format(
                                        2
                                    )
                                    )
                        )
                    itemView.findViewById<AppCompatTextView>(R.id.secondaryUnit).text =
                        recipe.servingUnit.localUnit()

                    Visibility(
                        true, itemView.findViewById(R.id.secondaryQty),
                        itemView.findViewById(R.id.secondaryUnit)
                    )
                } else {
                    Visibility(
                        false, itemView.findViewById(R.id.secondaryQty),
                        itemView.findViewById(R.id.secondaryUnit)
                    )
                }
            }

            Visibility(false, itemView.findViewById(R.id.seperator))
            // The listeners are replaced on every bind, so each lambda captures the cell currently
            // bound to this holder rather than an earlier one.
            itemView.findViewById<AppCompatImageView>(R.id.plusButton).setOnClickListener {
                onAddRemoveMealListener.onItemAdded(cellItem)
            }

            itemView.findViewById<AppCompatImageView>(R.id.minusButton).setOnClickListener {
                onAddRemoveMealListener.onItemRemoved(cellItem)
            }

            itemView.setOnClickListener {
                onCellSelectListener.onCellSelected(cellItem)
            }
        }
    }
}
