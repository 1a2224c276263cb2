/*
 * Binds a NutritionInfoCell into the cell_nutrition_info layout through the adapterdelegates
 * library: the delegate matches cells by type, inflates the layout, and passes each item to
 * CardHolder.bind. bind fills the serving line, three macro percentages with their progress rings,
 * the gram and calorie texts, and the bottom padding. Each ring's tag carries state across binds
 * of a recycled holder, so a ring re-animates only when its value changes.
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

class NutritionInfoDelegate :
        AbsListItemAdapterDelegate<NutritionInfoCell, Cell, NutritionInfoDelegate.CardHolder>() {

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
        /**
         * Read once when the holder is created, before any bind changes it, so a recycled holder
         * can restore the layout's own bottom padding after it has shown an item with
         * hasBottomPadding.
         */
        private val defaultBottomPadding = itemView.layout_parent.paddingBottom

        fun bind(item: NutritionInfoCell) {
            with(itemView) {
                // servingGroup is also passed to a later Visibility call tied to servingSize, and
                // that call runs after this one.
                Visibility(!item.hideTitle, tvTitle, servingContainer, servingGroup)
                Visibility(item.servingQty > 0, servingTv, servingNotationTv, bulletTv)
                if (item.servingQty > 0) {
                    servingTv.text = item.servingQty.format(2)
                    servingNotationTv.text = item.servingQtyUnit
                }
                Visibility(item.servingSize > 0, servingGroup)
                if ((item.servingSize > 0)) {
                    servingSizeTv.text = item.servingSize.localUnit(item.servingUnit).format(2)
                    sizeNotationTv.text = item.servingUnit.localUnit()
                }

                // A value from macrosInPercent is used when present; otherwise grams become
                // calories at 4 per gram for protein and carbs and 9 for fat, then go to
                // percentage against total calories. For example, 25 g of protein gives 100 kcal,
                // measured against a 400 kcal total.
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

                // The tag holds the value a progress ring was last animated to
                if (proteinProgress.tag != protien && (protien > 0 || proteinProgress.tag != null)) {
                    // A ring animates only when its value differs from the stored tag, and a ring
                    // that has never animated (null tag) is skipped while its value is zero. So
                    // rebinding 30.0 over a tag of 30.0 does nothing, while 0.0 over a tag of 30.0
                    // animates and stores 0.0.
                    proteinProgress.setProgressWithAnimation(0f, 500, protien.asFloat())
                    proteinProgress.tag = protien
                }
                if (fatProgress.tag != fat && (fat > 0 || fatProgress.tag != null)) {
                    fatProgress.setProgressWithAnimation(0f, 500, fat.asFloat())
                    fatProgress.tag = fat
                }
                if (carbsProgress.tag != carbs && (carbs > 0 || carbsProgress.tag != null)) {
                    carbsProgress.setProgressWithAnimation(0f, 500, carbs.asFloat())
                    carbsProgress.tag = carbs
                }

                // The calorie count is formatted to zero decimals, read back through localeDouble,
                // then formatted again with format's default arguments.
                caloriesTv.text = item.macros.calories.format(0).localeDouble().format()
                proteinWtTv.text = item.macros.protein.format(1)
                proteinWtNotationTv.text = " g"
                fatWtTv.text = item.macros.fat.format(1)
                fatWtNotationTv.text = " g"
                carbsWtTv.text = item.macros.carbs.format(1)
                carbsWtNotationTv.text = " g"
                // This is the last Visibility call on bulletTv and runs after the servingQty-only
                // one above, so it applies both serving values being positive.
                Visibility(item.servingSize > 0 && item.servingQty > 0, bulletTv)
                // Extra bottom padding is applied when the flag is set; a false flag restores the
                // layout's own bottom padding.
                if (item.hasBottomPadding) {
                    layout_parent.setPadding(layout_parent.paddingLeft,layout_parent.paddingTop,layout_parent.paddingRight,context.resources.getDimensionPixelSize(R.dimen.dimen_20))
                } else {
                    layout_parent.setPadding(layout_parent.paddingLeft,layout_parent.paddingTop,layout_parent.paddingRight,defaultBottomPadding)
                }

            }
        }


    }
}
