/*
 * Binds a user's saved food item to a picker row showing name, quantity, serving unit and an
 * optional converted serving amount. The delegate claims only MyFoodItemCell items and inflates
 * card_add_meal_item. Plus, minus and whole-row clicks go to the two listeners passed to the
 * constructor. The listeners are set again on every bind, so each one captures the cell currently
 * shown in a recycled row.
 */
package com.seltafen.fitness.nutrition.delegates

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.MyFoodItemCell
import com.seltafen.fitness.nutrition.adapters.NutritionPickerAdapter
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.seltafen.repository.components.localUnit
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.card_add_meal_item.view.*
import kotlin.math.max

class MyFoodItemPickerDelegate(
    val onCellSelectListener: OnCellSelectListener,
    val onAddRemoveMealListener: NutritionPickerAdapter.AddRemoveMealListener
) : AbsListItemAdapterDelegate<MyFoodItemCell, Cell, MyFoodItemPickerDelegate.CardAdapterViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_add_meal_item, parent, false)
        return CardAdapterViewHolder(
            view
        )
    }

    override fun isForViewType(
        item: Cell,
        items: List<Cell>,
        position: Int
    ) = item is MyFoodItemCell

    override fun onBindViewHolder(
        item: MyFoodItemCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }


    inner class CardAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("SetTextI18n")
        fun bind(cellItem: MyFoodItemCell) {
            with(itemView) {
                // The shown quantity is never below 1: a quantity of 0 or 0.5 is formatted from
                // 1.0, and 2.5 is formatted from 2.5. The same text fills both qtyAddText and
                // primaryQty.
                val qty = max(1.0, (cellItem.quantity * 1)).format()

                // The minus button and quantity field get the flag only when the item already has
                // a positive quantity.
                Visibility(cellItem.quantity > 0, minusButton, qtyAddText)
                qtyAddText.setText(qty)

                // The plus button uses one pair of background and icon when quantity is positive
                // and another pair when it is zero or less.
                if (cellItem.quantity > 0) {
                    plusButton.setBackgroundResource(R.drawable.add_item_btn_background)
                    plusButton.setImageResource(R.drawable.ic_add_icon_white)
                } else {
                    plusButton.setBackgroundResource(R.drawable.remove_item_btn_background)
                    plusButton.setImageResource(R.drawable.ic_add_icon_blue)
                }

                tvMeal.text = cellItem.userFoodItem.foodItem.displayName
                primaryQty.text = qty
                // A cell-level serving tag takes priority. When it is null, the food item's own
                // serving text is used.
                primaryUnit.text =
                    cellItem.servingTag ?: cellItem.userFoodItem.foodItem.serving

                val servingSize = cellItem.userFoodItem.foodItem.servingSize
                // A serving size of zero or less gets the false flag for the secondary fields, so
                // no converted amount is computed.
                if (servingSize > 0) {
                    val servingUnit = cellItem.userFoodItem.foodItem.servingUnit
                    // The amount is computed from the displayed quantity text parsed back to a
                    // number, not from the raw quantity. For example, serving size 100 with
                    // quantity 2 gives 200, which is passed to localUnit with the serving unit and
                    // then formatted to two places.
                    secondaryQty.text = context.getString(
                        R.string.text_slashValues,
                        (servingSize * qty.localeDouble()).localUnit(servingUnit).format(2)
                    )
                    secondaryUnit.text = servingUnit.localUnit()
                    Visibility(true, secondaryQty, secondaryUnit)
                } else {
                    Visibility(false, secondaryQty, secondaryUnit)
                }

                plusButton.setOnClickListener {
                    onAddRemoveMealListener.onItemAdded(cellItem)
                }

                minusButton.setOnClickListener {
                    onAddRemoveMealListener.onItemRemoved(cellItem)
                }

                setOnClickListener {
                    onCellSelectListener.onCellSelected(cellItem)
                }
            }
        }
    }
}
