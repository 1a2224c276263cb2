/*
 * Renders a meal-plan title row for a RecyclerView built from adapter delegates. The delegate
 * claims any Cell that is a MealPlanTitleCell and inflates item_meal_plan_title. Its holder writes
 * the meal's display name and description into two text views, and the flag it passes to
 * Visibility for the description view depends on whether the trimmed description has any text.
 */
package com.seltafen.fitness.nutrition.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.MealPlanTitleCell
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class MealPlanTitleDelegate :
    AbsListItemAdapterDelegate<MealPlanTitleCell, Cell, MealPlanTitleDelegate.CardAdapterViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_meal_plan_title, parent, false)
        return CardAdapterViewHolder(view)
    }

    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        return item is MealPlanTitleCell
    }

    override fun onBindViewHolder(
        item: MealPlanTitleCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {

        holder.bind(item)
    }

    class CardAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(headerCell: MealPlanTitleCell) {
            // With a null meal the safe calls make the title text null.
            itemView.findViewById<AppCompatTextView>(R.id.tvMealTitle).text =
                headerCell.meal?.display_name
            // The flag is false when the meal or its description is null, or when the description
            // trims to empty. For example, "  " trims to "" and gives false, while the text set
            // below stays the untrimmed value.
            Visibility(
                !headerCell.meal?.desc?.trim().isNullOrEmpty(),
                itemView.findViewById(R.id.tvMealDesc)
            )
            itemView.findViewById<AppCompatTextView>(R.id.tvMealDesc).text =
                headerCell.meal?.desc
        }
    }
}
