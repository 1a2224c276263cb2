/*
 * Binds a NutritionInfoCell into the same cell_nutrition_info layout as NutritionInfoDelegate,
 * with a holder that marks itself non-recyclable on every bind. The progress-ring tags record only
 * that a ring has already animated, not its value. The serving texts, macro percentages, gram
 * texts and calorie text follow the same steps as NutritionInfoDelegate. The bottom padding is
 * only ever raised, never reset.
 */
package com.seltafen.fitness.nutrition.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.NutritionInfoCell
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.extension.percentage
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.localUnit
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.cell_nutrition_info.view.*

class NutritionInfoPlanDelegate : AbsListItemAdapterDelegate<NutritionInfoCell, Cell, NutritionInfoPlanDelegate.CardHolder>() {

    override fun isForViewType(item: Cell, items: List<Cell>, position: Int): Boolean {
        return item is NutritionInfoCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.cell_nutrition_info, parent, false)
        return CardHolder(view)
    }

    override fun onBindViewHolder(
        item: NutritionInfoCell,
        holder: CardHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    class CardHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: NutritionInfoCell) {
            // setIsRecyclable(false) keeps RecyclerView from putting this holder into its recycled
            // pool, so the ring tags and padding set below are not carried over to another item
            // through the pool.
            setIsRecyclable(false)
            with(itemView) {
                // Unlike NutritionInfoDelegate, servingGroup is not touched here; the serving size
                // views are passed to Visibility directly below.
                Visibility(!item.hideTitle, tvTitle, servingContainer)
                Visibility(item.servingQty > 0, servingTv, servingNotationTv, bulletTv)
                if (item.servingQty > 0) {
                    servingTv.text = item.servingQty.format(2)
                    servingNotationTv.text = item.servingQtyUnit
                }
                Visibility(item.servingSize > 0, servingSizeTv, sizeNotationTv)
                if ((item.servingSize > 0)) {
                    servingSizeTv.text = item.servingSize.localUnit(item.servingUnit).format(2)
                    sizeNotationTv.text = item.servingUnit.localUnit()
                }

                // This is the same derivation as in NutritionInfoDelegate: macrosInPercent if
                // present, otherwise 4, 9 and 4 kcal per gram of protein, fat and carbs, passed to
                // percentage against total calories.
                val protien =
                    item.macrosInPercent?.protein ?: ((item.macros.protein * 4).percentage(item.macros.calories))
                val fat =
                    item.macrosInPercent?.fat ?: ((item.macros.fat * 9).percentage(item.macros.calories))
                val carbs =
                    item.macrosInPercent?.carbs ?: ((item.macros.carbs * 4).percentage(item.macros.calories))
                proteinPercentageTv.text = protien.format(0) + " %"
                fatPercentageTv.text = fat.format(0) + " %"
                carbsPercentageTv.text = carbs.format(0) + " %"

                fun Double.asFloat(): Float {
                    return this.toFloat()
                }
                proteinProgress.setMaxProgress(100f)
                fatProgress.setMaxProgress(100f)
                carbsProgress.setMaxProgress(100f)

                // The tag marks a progress ring that has already been animated
                if (proteinProgress.tag != true && protien > 0) {
                    // A ring whose value is zero keeps a null tag and can still animate once on a
                    // later bind with a positive value; after that, new values for the same holder
                    // do not re-animate it.
                    proteinProgress.setProgressWithAnimation(0f, 500, protien.asFloat())
                    proteinProgress.tag = true
                }
                if (fatProgress.tag != true && fat > 0) {
                    fatProgress.setProgressWithAnimation(0f, 500, fat.asFloat())
                    fatProgress.tag = true
                }
                if (carbsProgress.tag != true && carbs > 0) {
                    carbsProgress.setProgressWithAnimation(0f, 500, carbs.asFloat())
                    carbsProgress.tag = true
                }

                // The value is formatted to zero decimals, read back with localeDouble, then
                // formatted again, as in NutritionInfoDelegate.
                caloriesTv.text = item.macros.calories.format(0).localeDouble().format()
                proteinWtTv.text = item.macros.protein.format(1)
                proteinWtNotationTv.text = " g"
                fatWtTv.text = item.macros.fat.format(1)
                fatWtNotationTv.text = " g"
                carbsWtTv.text = item.macros.carbs.format(1)
                carbsWtNotationTv.text = " g"
                // This runs after the servingQty-only call above, so the last Visibility call on
                // bulletTv requires both serving values to be positive.
                Visibility(item.servingSize > 0 && item.servingQty > 0, bulletTv)
                // There is no else branch: once raised to the dimen_20 size, this holder's bottom
                // padding stays raised on later binds.
                if (item.hasBottomPadding) {
                    layout_parent.setPadding(layout_parent.paddingLeft,layout_parent.paddingTop,layout_parent.paddingRight,context.resources.getDimensionPixelSize(R.dimen.dimen_20))
                }

            }
        }
    }
}
