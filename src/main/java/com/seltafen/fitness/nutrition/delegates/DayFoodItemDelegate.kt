/*
 * Displays one logged food entry as a row in a RecyclerView built from adapter delegates. The
 * adapter calls isForViewType to pick this delegate for FoodItemCell items, then
 * onCreateViewHolder to inflate the row layout, then onBindViewHolder, which hands the cell to the
 * holder's bind. bind fills the name, quantity, unit and calorie views from the cell's food and
 * loggedItem and sends row clicks to the listener given to the constructor. Holders are reused for
 * other rows, so every bind resets each view it may have changed before writing new values.
 */
package com.seltafen.fitness.nutrition.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.FoodItemCell
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.seltafen.repository.components.UnitSystem
import com.seltafen.repository.components.getUnitSystem
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.data.ConsumptionType
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlin.math.roundToInt

/**
 * The listener is shared by every holder this delegate creates, and each click passes it the bound
 * FoodItemCell.
 */
class DayFoodItemDelegate(val onItemClickListener: OnCellSelectListener) :
    AbsListItemAdapterDelegate<FoodItemCell, Cell, DayFoodItemDelegate.CardAdapterViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        return CardAdapterViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.card_nutrition_mid_meal_item, parent, false
                )
        )
    }

    /**
     * Matches on the runtime type only, so every FoodItemCell in the list is drawn by this
     * delegate whatever its position.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is FoodItemCell
    }

    inner class CardAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: FoodItemCell) {
            if (item.food == null) {
                itemView.findViewById<AppCompatTextView>(R.id.tvMeal)
                    .text = itemView.context.getString(R.string.naText)
                itemView.findViewById<AppCompatTextView>(R.id.primaryQty)
                    .text = "--"
                itemView.findViewById<AppCompatTextView>(R.id.primaryUnit)
                    .text = "--"
                itemView.findViewById<AppCompatTextView>(R.id.secondaryQty)
                    .text = "--"
                itemView.findViewById<AppCompatTextView>(R.id.secondaryUnit)
                    .text = "--"
                Visibility(false, itemView.findViewById<AppCompatTextView>(R.id.tvCal))
                // A recycled holder may still carry the previous row's listener, so it is cleared
                // here and rows without food do not respond to clicks.
                itemView.setOnClickListener(null)
            } else {
                Visibility(
                    true,
                    itemView.findViewById(R.id.tvItemUnit),
                    itemView.findViewById(R.id.tvCal)
                )
                // The secondary views get false on every bind and true only in the
                // non-serving-size branch when unit is positive. This keeps a reused row from
                // showing an earlier item's secondary values.
                Visibility(
                    false,
                    itemView.findViewById(R.id.secondaryQty),
                    itemView.findViewById(R.id.secondaryUnit)
                )
                itemView.findViewById<AppCompatTextView>(R.id.tvMeal)
                    .text = item.food!!.getName()

                // These placeholders and the null calorie text stay in place when loggedItem is
                // null. Without them a reused row would keep the previous entry's numbers.
                itemView.findViewById<AppCompatTextView>(R.id.primaryQty)
                    .text = "--"
                itemView.findViewById<AppCompatTextView>(R.id.primaryUnit)
                    .text = "--"
                itemView.findViewById<AppCompatTextView>(R.id.tvCal).text = null

                item.loggedItem?.let { meal ->
                    val unit = meal.servingSize.localUnit(item.food!!.getServingUnit())
                    if (meal.selectedType == ConsumptionType.SERVING_SIZE.value) {
                        // Metric serving units get format(1) and all other unit systems get
                        // format(2).
                        if (item.food!!.getServingUnit().localUnit().getUnitSystem() == UnitSystem.METRIC) {
                            itemView.findViewById<AppCompatTextView>(R.id.primaryQty)
                                .text = unit.format(1)
                        } else {
                            itemView.findViewById<AppCompatTextView>(R.id.primaryQty)
                                .text = unit.format(2)
                        }
                        itemView.findViewById<AppCompatTextView>(R.id.primaryUnit)
                            .text = item.food!!.getServingUnit().localUnit()
                    } else {
                        // Here the logged serving name and quantity form the primary text, and the
                        // converted size may be added as a secondary line.
                        itemView.findViewById<AppCompatTextView>(R.id.primaryUnit)
                            .text = meal.serving
                        itemView.findViewById<AppCompatTextView>(R.id.primaryQty)
                            .text = meal.quantity.format(2)
                        val bullet = itemView.resources.getString(R.string.bullet)
                        // A converted size of 0 or less adds nothing, so the secondary views stay
                        // as they were reset above.
                        if (unit > 0.00) {
                            Visibility(
                                true,
                                itemView.findViewById(R.id.secondaryQty),
                                itemView.findViewById(R.id.secondaryUnit)
                            )
                            if (item.food!!.getServingUnit().localUnit().getUnitSystem() == UnitSystem.METRIC) {
                                itemView.findViewById<AppCompatTextView>(R.id.secondaryQty)
                                    .text = " $bullet ${unit.format(1)}"
                            } else {
                                itemView.findViewById<AppCompatTextView>(R.id.secondaryQty)
                                    .text = " $bullet ${unit.format(2)}"
                            }
                            itemView.findViewById<AppCompatTextView>(R.id.secondaryUnit)
                                .text = item.food!!.getServingUnit().localUnit()
                        }
                    }

                    // The safe-call chain writes null when macro or calories is missing, which
                    // leaves the view empty. A value of 152.6 rounds to 153 before it is
                    // formatted.
                    itemView.findViewById<AppCompatTextView>(R.id.tvCal).text =
                        meal.macro?.calories?.roundToInt()?.format()
                }

                Visibility(item.showDivider, itemView.findViewById<View>(R.id.separator))

                itemView.setOnClickListener {
                    onItemClickListener.onCellSelected(item)
                }
            }
        }
    }

    /**
     * Payloads are ignored, so every bind, partial or full, redraws the whole row.
     */
    override fun onBindViewHolder(
        item: FoodItemCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }
}
