package com.seltafen.fitness.nutrition.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.NutritionContentsCell
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.card_recipe_horizontal_contents.view.*

class NutritionContentDelegate : AbsListItemAdapterDelegate<NutritionContentsCell, Cell, NutritionContentDelegate.CardAdapterViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_recipe_horizontal_contents, parent, false)
        return CardAdapterViewHolder(
            view
        )
    }

    override fun isForViewType(
        item: Cell,
        items: List<Cell>,
        position: Int
    ) = item is NutritionContentsCell

    override fun onBindViewHolder(
        item: NutritionContentsCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }


    // Holds no state beyond its views, so it is a plain nested class and needs no access to the
    // delegate.
    class CardAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Fills four title and value pairs from the cell's macros, and every title is read from
         * string resources on each bind. Calories are formatted to one decimal and then parsed
         * back with localeDouble and formatted again with the default format() call. Protein, fat
         * and carbs keep the one-decimal text, and their gram suffix goes into separate unit
         * views.
         */
        fun bind(item: NutritionContentsCell) {
            with(itemView) {

                tvCalTitle.text = resources.getString(R.string.calories)
                tvCal.text = item.macros.calories.format(1).localeDouble().format()


                tvProteinTitle.text = resources.getString(R.string.protein)
                tvProtein.text = item.macros.protein.format(1)
                tvProteinUnit.text = " g"

                tvFatTitle.text = resources.getString(R.string.fat)
                tvFat.text = item.macros.fat.format(1)
                tvFatUnit.text = " g"

                tvCarbsTitle.text = resources.getString(R.string.carb)
                tvCarbs.text = item.macros.carbs.format(1)
                tvCarbsUnit.text = " g"

            }
        }
    }
}
