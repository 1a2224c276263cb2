/*
 * Shows a nutrition target card: total calories plus assigned grams and a percentage for protein,
 * fat and carbs, with an info icon that calls calorieInfoClick. The delegate claims NutritionCell
 * items, inflates item_target_calories and passes cell.meals into the holder's bind. Bind reaches
 * the numbers through the nullable chain model, meals, macros. It writes the texts only when that
 * chain is complete, and it wires the icon on every bind.
 */
package com.seltafen.fitness.ui.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.modules.home.cell.homeActivity.NutritionCell
import com.seltafen.fitness.modules.home.model.NutritionModel
import com.seltafen.fitness.modules.profile.utils.keyToString
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.extension.spannablePercentText
import com.seltafen.repository.data.carbsPercentage
import com.seltafen.repository.data.fatPercentage
import com.seltafen.repository.data.proteinPercentage
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlin.math.roundToInt

class CalorieTargetDelegate(
    private val calorieInfoClick: () -> Unit
) :
    AbsListItemAdapterDelegate<NutritionCell, Cell,
            CalorieTargetDelegate.CalorieTargetDelegateViewHolder>() {

    /**
     * Routing is by runtime type alone: any NutritionCell is drawn here, whatever its contents.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean =
        item is NutritionCell


    class CalorieTargetDelegateViewHolder(
        itemView: View,
        private val calorieInfoClick: () -> Unit
    ) :
        androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        /**
         * If the model, its meals or their macros is null, no text view is written in this bind.
         * Only the info icon's listener is set.
         */
        fun bind(item: NutritionModel?) = with(itemView) {
            item?.meals?.let {
                it.macros?.let { data ->
                    findViewById<AppCompatTextView>(R.id.targetCaloriesValue).text = data.calories.roundToInt().format()
                    findViewById<AppCompatTextView>(R.id.targetCalories).text =
                        keyToString(context, "targetCals", R.string.target_calories)
                    findViewById<TextView>(R.id.proteinAssignedValue).text = data.protein.roundToInt().format()

                    // Each percentage helper takes the whole macros object, not one value. Its
                    // result is styled by spannablePercentText with the bullet string resource.
                    findViewById<TextView>(R.id.proteinPercentage).text = proteinPercentage(data).spannablePercentText(context.getString(R.string.bullet))

                    findViewById<TextView>(R.id.fatAssignedValue).text = data.fat.roundToInt().format()

                    findViewById<TextView>(R.id.fatPercentage).text = fatPercentage(data).spannablePercentText(context.getString(R.string.bullet))

                    findViewById<TextView>(R.id.carbsAssignedValue).text = data.carbs.roundToInt().format()

                    findViewById<TextView>(R.id.carbsPercentage).text = carbsPercentage(data).spannablePercentText(context.getString(R.string.bullet))
                }
            }

            // This listener sits outside the null checks, so the icon stays clickable even when no
            // macros are shown.
            findViewById<AppCompatImageView>(R.id.ivCaloriesInfo).setOnClickListener { calorieInfoClick() }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup) =
        CalorieTargetDelegateViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_target_calories, parent, false),
            calorieInfoClick
        )

    /**
     * Payloads are ignored; each bind redraws the whole card from item.meals.
     */
    override fun onBindViewHolder(
        item: NutritionCell,
        holder: CalorieTargetDelegateViewHolder,
        payloads: MutableList<Any>
    ) {

        holder.bind(item.meals)
    }


}
