/*
 * Renders a fixed card made of a text line and a button, and turns a click on that button into a
 * call to the openOnBoardingClick callback given to the delegate. The delegate claims every
 * CalculateNutritionCell and inflates item_calculate_target_calories. It passes the same callback
 * to each holder it creates, and the holder's bind fills the texts and wires the button.
 */
package com.seltafen.fitness.ui.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.modules.home.cell.homeActivity.CalculateNutritionCell
import com.seltafen.fitness.modules.profile.utils.keyToString
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class CalculateTargetCaloriesDelegate(
    private val openOnBoardingClick: () -> Unit
) :
    AbsListItemAdapterDelegate<CalculateNutritionCell, Cell,
            CalculateTargetCaloriesDelegate.CalculateTargetCaloriesDelegateViewHolder>() {

    /**
     * The adapter asks this for each Cell. Only CalculateNutritionCell instances route here, which
     * is what makes the narrowing to the first type parameter in onBindViewHolder hold.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean =
        item is CalculateNutritionCell


    class CalculateTargetCaloriesDelegateViewHolder(
        itemView: View,
        private val openOnBoardingClick: () -> Unit
    ) :
        androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        /**
         * Both strings come from keyToString, given a lookup key and a fallback string resource.
         * The click listener is set again on every bind, which replaces any listener left on a
         * recycled view.
         */
        fun bind() = with(itemView) {
            findViewById<AppCompatTextView>(R.id.inCompleteOnBoardingText).text =
                keyToString(context, "targetCalsCompleteProfile", R.string.targetCalsCompleteProfile)
            findViewById<AppCompatButton>(R.id.ctaNutrition).text =
                keyToString(context, "calculateTargetCals", R.string.calculateTargetCals)
            findViewById<AppCompatButton>(R.id.ctaNutrition).setOnClickListener { openOnBoardingClick() }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup) =
        CalculateTargetCaloriesDelegateViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_calculate_target_calories, parent, false),
            openOnBoardingClick
        )

    /**
     * Neither the cell nor the payloads are read, so every bind, full or partial, redraws the same
     * fixed content.
     */
    override fun onBindViewHolder(
        item: CalculateNutritionCell,
        holder: CalculateTargetCaloriesDelegateViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind()
    }


}
