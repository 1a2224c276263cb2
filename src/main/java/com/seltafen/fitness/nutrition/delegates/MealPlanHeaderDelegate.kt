/*
 * Binds the header row above a meal group in a RecyclerView: meal name, calorie total, meal time
 * and notes. The adapter routes MealPlanHeaderCell items here, and bind shows or hides each part
 * according to whether its data is present.
 */
package com.seltafen.fitness.nutrition.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.MealPlanHeaderCell
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlin.math.roundToInt

class MealPlanHeaderDelegate :
    AbsListItemAdapterDelegate<MealPlanHeaderCell, Cell, MealPlanHeaderDelegate.CardAdapterViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.layout_item_suggested_meal_header, parent, false)
        return CardAdapterViewHolder(
            view
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is MealPlanHeaderCell
    }

    override fun onBindViewHolder(
        item: MealPlanHeaderCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>,
    ) {
        holder.bind(item)
    }

    class CardAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(headerCell: MealPlanHeaderCell) {
            // The top separator is hidden only for the row at adapter position 1; every other
            // position shows it.
            Visibility(adapterPosition != 1, itemView.findViewById(R.id.topSepearator))
            itemView.findViewById<AppCompatTextView>(R.id.textMealType).text = headerCell.tagValue

            // Calories show only when mealGroup.calories is set, and the meta value takes
            // precedence when present. With meta 0.4, it rounds to 0 and the views are hidden even
            // if the group has 350. With no meta and a group value of 349.6, the text is 350.
            headerCell.mealGroup.calories?.let {
                val current = headerCell.mealGroupMeta?.calories?.roundToInt()
                val value = current ?: headerCell.mealGroup.calories?.roundToInt()?:-1
                val isDataAvailable = value > 0
                Visibility(
                    isDataAvailable, itemView.findViewById(R.id.textTotalCal),
                    itemView.findViewById(R.id.tvCals)
                )
                if (isDataAvailable) itemView.findViewById<AppCompatTextView>(R.id.textTotalCal).text =
                    value.toString()
            } ?: kotlin.run {
                Visibility(false, itemView.findViewById(R.id.textTotalCal),
                    itemView.findViewById(R.id.tvCals))            }

            Visibility(
                headerCell.mealGroup.iftime.isNullOrEmpty().not(),
                itemView.findViewById(R.id.textMealTime)
            )
            // Reformats iftime from 24-hour "HH:mm" to 12-hour "hh:mm a". The text is set even
            // when the view is hidden.
            itemView.findViewById<AppCompatTextView>(R.id.textMealTime).text =
                DateHelper.formatDate("HH:mm", "hh:mm a", headerCell.mealGroup.iftime)

            Visibility(
                headerCell.mealGroup.notes.isNullOrEmpty().not(),
                itemView.findViewById(R.id.tvMealNotes)
            )
            // The notes text is set regardless; the visibility call above decides whether it
            // shows.
            itemView.findViewById<AppCompatTextView>(R.id.tvMealNotes).text =
                headerCell.mealGroup.notes

        }

    }
}
