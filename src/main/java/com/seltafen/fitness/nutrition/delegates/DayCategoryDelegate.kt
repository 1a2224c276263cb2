/*
 * Draws the header row of a meal category in the nutrition list. It shows the category name, the
 * target and consumed calories rounded to whole numbers, an add control and a no-entries
 * placeholder. Which calorie texts appear depends on whether a positive target is set. A tap on
 * the add text calls the optional callback given to the delegate, passing the bound TitleCell.
 */
package com.seltafen.fitness.nutrition.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.TitleCell
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.util.ConfigUtils
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlin.math.roundToInt

/**
 * The callback is nullable; when it is null, tapping add does nothing.
 */
class DayCategoryDelegate(
    private val onAddButtonClick: ((TitleCell) -> Unit)?,
) :
    AbsListItemAdapterDelegate<TitleCell, Cell, DayCategoryDelegate.CardAdapterViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is TitleCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.card_nutrition_title, parent, false)
        return CardAdapterViewHolder(view, onAddButtonClick)
    }

    override fun onBindViewHolder(
        item: TitleCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    /**
     * This is a nested class rather than an inner one, so onCreateViewHolder passes the callback
     * in through the constructor.
     */
    class CardAdapterViewHolder(itemView: View, private val onAddButtonClick: ((TitleCell) -> Unit)?) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(item: TitleCell) {
            with(itemView) {
                val targetEnergyText = findViewById<TextView>(R.id.assignedCals)
                val consumedEnergyText = findViewById<TextView>(R.id.consumedCals)

                findViewById<TextView>(R.id.mealTypeText).text = item.tagValue
                // For assignedMacros 1849.6, roundToInt gives 1850, which is formatted into
                // text_secondaryCals and followed by a space and the cals string. A null target
                // passes null as the format argument.
                targetEnergyText.text =
                    context.getString(R.string.text_secondaryCals, item.assignedMacros?.roundToInt()?.format())+" "+context.getString(
                        R.string.cals)
                consumedEnergyText.text = item.consumedMacros?.roundToInt()?.format()
                findViewById<AppCompatTextView>(R.id.addText).setTextColor(ConfigUtils.getMealColor())
                findViewById<View>(R.id.addText).setOnClickListener {
                    onAddButtonClick?.invoke(item)
                }

                // Null values count as zero here so the comparisons below have numbers to work
                // with.
                val assignedCalories = if (item.assignedMacros == null) 0.0 else item.assignedMacros
                val consumedCalories =
                    if (item.consumedMacros == null) 0.0 else item.consumedMacros
                val shouldVisible = assignedCalories!! > 0.0

                // Both texts are hidden unless the target is positive. For example, with no target
                // and consumedMacros 320.4, both are hidden, then the branch below shows the
                // target text again as 320 with the calorie notation, while the consumed text
                // stays hidden.
                Visibility(shouldVisible, targetEnergyText, consumedEnergyText)

                // Without a target, show what was consumed in place of the target
                if (assignedCalories <= 0.0 && consumedCalories!! > 0.0) {
                    targetEnergyText.text = "${item.consumedMacros?.roundToInt()?.format()} ${context.getString(R.string.calories_notation)}"
                    Visibility(true, targetEnergyText)
                }


                // The placeholder is visible exactly when the cell's group is null.
                Visibility(item.group == null, findViewById<View>(R.id.noEntriesPlaceholder))

                // The add label is rebuilt on every bind as a plus sign followed by the localized
                // add string.
                findViewById<AppCompatTextView>(R.id.addText).text = "+ " + context.getString(R.string.add)
            }
        }
    }
}
