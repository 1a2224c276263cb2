/*
 * Builds the adapter delegate for a meal plan food row. Its type check accepts only
 * MealFoodInfoCell items. The bind block loads the item's image, shows the lock icon for locked
 * items and sets the title and subtitle. It sends taps to the listener only for unlocked items.
 */
package com.seltafen.fitness.explore.delegate

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.adapter.MealPlanDetailAdapter
import com.seltafen.fitness.explore.cell.MealFoodInfoCell
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.google.android.material.imageview.ShapeableImageView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

fun mealPlanFoodItemDelegate(listener: MealPlanDetailAdapter.MealPlanDetailInteractionListener): AdapterDelegate<List<Cell>> {
    // Size of the list seen by the last type check
    var itemCount = 0
    return adapterDelegateLayoutContainer<MealFoodInfoCell, Cell>(R.layout.item_meal_food_item, on = { item, items, _ ->
        itemCount = items.size
        item is MealFoodInfoCell
    }) {

        bind {
            itemView.findViewById<ShapeableImageView>(R.id.ivIcon).loadImage(item.imageUrl)
            Visibility(item.isLock, itemView.findViewById<AppCompatImageView>(R.id.ivLock))
            itemView.findViewById<AppCompatTextView>(R.id.tvTitle).text = item.title
            itemView.findViewById<AppCompatTextView>(R.id.tvSubTitle).text = item.subTitle
            // Views are recycled, so the else branch removes any click listener that an earlier
            // unlocked item left on this view. Without it, a locked row could report a click for a
            // different food.
            if (item.isLock.not())
                itemView.setSafeOnClickListener { listener.onFoodClicked(item) }
            else
                itemView.setOnClickListener(null)
        }
    }
}
