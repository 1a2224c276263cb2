/*
 * Fills a meal header row from its MealHeaderCell on each bind. The background colour and the
 * separators follow hasBackground. The title, time, calorie text and notes are then set, and the
 * calorie and notes views are hidden when they have nothing to show.
 */
package com.seltafen.fitness.explore.delegate

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.MealHeaderCell
import com.seltafen.fitness.support.extension.toCommaReadableValue
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.extension.toNumberBold
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder
import kotlin.math.roundToInt

internal class MealPlanHeaderItemBinder(private val holder: AdapterDelegateLayoutContainerViewHolder<MealHeaderCell>) : (List<Any>) -> Unit {
    override fun invoke(payloads: List<Any>) {
        val itemView = holder.itemView
        itemView.findViewById<View>(R.id.viewBackground).setBackgroundColor(
                if (holder.item.hasBackground) ContextCompat.getColor(itemView.context, R.color.off_white)
                else ContextCompat.getColor(itemView.context, R.color.white)
        )
        Visibility(holder.item.hasBackground, itemView.findViewById<View>(R.id.topSepearator), itemView.findViewById<View>(R.id.bottomSepearator))
        Visibility(holder.item.hasBackground.not(), itemView.findViewById<View>(R.id.bottomSepearatorSmall))
        // The top separator goes to Visibility twice, first with hasBackground and here with
        // hasTopSeparator. This later call is the last one made for that view.
        Visibility(holder.item.hasTopSeparator, itemView.findViewById<View>(R.id.topSepearator))
        // A null calorie value counts as 0.0, so the calories view is hidden for null, zero or
        // negative values.
        Visibility((holder.item.calories ?: 0.0) > 0.0, itemView.findViewById<AppCompatTextView>(R.id.tvCals))
        Visibility(!(holder.item.notes.isNullOrEmpty()), itemView.findViewById<AppCompatTextView>(R.id.tvMealNotes))
        itemView.findViewById<AppCompatTextView>(R.id.textMealType).text = holder.item.title
        itemView.findViewById<AppCompatTextView>(R.id.textMealTime).text = holder.item.time

        val  font = ResourcesCompat.getFont(itemView.context, R.font.montserratsemibold)
        // Calories are rounded to a whole number before formatting, e.g. 412.6 becomes 413, and
        // the cals string is appended. A null value gives an empty string.
        val calories =
        if(holder.item.calories != null)
            "${holder.item.calories?.roundToInt()?.toCommaReadableValue()} ${itemView.context.getString(R.string.cals)}"
        else ""
        // If the font cannot be loaded, the plain string is shown without toNumberBold.
        itemView.findViewById<AppCompatTextView>(R.id.tvCals).text = if (font != null) calories.toNumberBold(font) else calories

        itemView.findViewById<AppCompatTextView>(R.id.tvMealNotes).text = holder.item.notes

    }


}
