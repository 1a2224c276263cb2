/*
 * Renders a SupplementItemCell in the suggested-meal content layout: a thumbnail, a name, a
 * quantity with the tag value as its unit, and an optional serving-size line. All content comes
 * from the cell's recipeWrap together with its supplement quantity. When recipeWrap is null the
 * row is blanked instead. Taps on the workoutLayout container go to the optional onCellClick
 * callback.
 */
package com.seltafen.fitness.nutrition.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.SupplementItemCell
import com.seltafen.fitness.support.extension.PlaceHolderVariant
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.localUnit
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * onCellClick may be null, in which case taps on a populated row are accepted but do nothing.
 */
class SupplementItemDelegate(private val onCellClick: ((Cell) -> Unit)?) :
    AbsListItemAdapterDelegate<SupplementItemCell, Cell, SupplementItemDelegate.CardAdapterViewHolder>() {

    inner class CardAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: SupplementItemCell) = with(itemView) {
            // Everything below depends on recipeWrap; when it is null the row's content is cleared
            // and its click does nothing.
            item.recipeWrap?.let {
                Visibility(false, findViewById<AppCompatImageView>(R.id.ivCartBtn))
                findViewById<AppCompatImageView>(R.id.ivCartBtn).setImageResource(R.drawable.arrow_right)
                val bullet = resources.getString(R.string.bullet)
                findViewById<AppCompatImageView>(R.id.imageFoodItem).loadImage(
                    it.recipe.thumbnail,
                    defOverride = PlaceHolderVariant.SMALL,
                    dynamicOverride = PlaceHolderVariant.LOGO
                )
                // A missing supplement quantity counts as one serving, so a servingSize of 30.0
                // with a null quantity gives 30.0 on the secondary line.
                val qty = item.supplement.quantity ?: 1.0
                findViewById<AppCompatTextView>(R.id.textFoodName).text =
                    it.recipe.displayNameLocalized
                findViewById<AppCompatTextView>(R.id.textFoodQty).text = qty.format()
                findViewById<AppCompatTextView>(R.id.textFoodUnit).text = it.tagValue
                it.recipe.let { recipe ->
                    if (recipe.servingSize > 0.0) {
                        // The total is serving size times quantity: a servingSize of 25.0 and a
                        // quantity of 2.0 give 50.0. That value goes through localUnit with the
                        // recipe's servingUnit and is then formatted with format(2).
                        val sizeUnit = recipe.servingSize * qty

                        findViewById<AppCompatTextView>(R.id.secondaryQty).text =
                            " $bullet ${(sizeUnit.localUnit(recipe.servingUnit)).format(2)}"
                        findViewById<AppCompatTextView>(R.id.secondaryUnit).text =
                            recipe.servingUnit.localUnit()
                        // Even with a positive serving size, an empty servingUnit passes false
                        // here, so an amount is never paired with a blank unit.
                        Visibility(
                            recipe.servingUnit.isNotEmpty(),
                            findViewById<AppCompatTextView>(R.id.secondaryQty),
                            findViewById<AppCompatTextView>(R.id.secondaryUnit)
                        )
                    } else {
                        Visibility(
                            false,
                            findViewById<AppCompatTextView>(R.id.secondaryQty),
                            findViewById<AppCompatTextView>(R.id.secondaryUnit)
                        )
                    }
                }

                Visibility(
                    false,
                    findViewById<AppCompatTextView>(R.id.textFoodCalories),
                    findViewById<AppCompatTextView>(R.id.tvcaloriesText)
                )

                // The listener is set on every populated bind and passes the whole cell to the
                // callback, not just the recipe.
                findViewById<ConstraintLayout>(R.id.workoutLayout).setOnClickListener {
                    onCellClick?.invoke(item)
                }
            } ?: run {
                findViewById<AppCompatImageView>(R.id.imageFoodItem).setImageDrawable(null)
                findViewById<AppCompatTextView>(R.id.textFoodName).text = ""
                findViewById<AppCompatTextView>(R.id.textFoodQty).text = ""
                findViewById<AppCompatTextView>(R.id.textFoodUnit).text = ""
                Visibility(
                    false,
                    findViewById<AppCompatTextView>(R.id.secondaryQty),
                    findViewById<AppCompatTextView>(R.id.secondaryUnit)
                )
                // Clearing the listener stops a recycled holder from firing a click for the cell
                // it showed before.
                findViewById<ConstraintLayout>(R.id.workoutLayout).setOnClickListener(null)
            }
            // This call sits outside both branches, so the selector button receives false whether
            // or not recipeWrap is present.
            Visibility(
                false, findViewById<AppCompatImageView>(R.id.selectorButton),
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder = CardAdapterViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_item_suggested_meal_content, parent, false)
    )

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean =
        item is SupplementItemCell

    override fun onBindViewHolder(
        item: SupplementItemCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }
}
