/*
 * Renders a meal plan's detail screen as one cell list: banner, title, description, chip,
 * nutrition, meal headers, foods and separators, each drawn by the delegate that accepts its cell
 * type. Food rows come through two delegates. FoodItemDelegate reports to the nutrition
 * FoodListAdapter listener, and mealPlanFoodItemDelegate reports to this adapter's own listener,
 * which receives MealFoodInfoCell taps. Rows are set only through updateItems.
 */
package com.seltafen.fitness.explore.adapter

import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.DetailDescriptionCell
import com.seltafen.fitness.explore.cell.DetailImageBannerCell
import com.seltafen.fitness.explore.cell.MealFoodInfoCell
import com.seltafen.fitness.explore.cell.MealHeaderCell
import com.seltafen.fitness.explore.delegate.DetailDescriptionBinder
import com.seltafen.fitness.explore.delegate.DetailImageBannerHolderBinder
import com.seltafen.fitness.explore.delegate.MealPlanHeaderBinder
import com.seltafen.fitness.explore.delegate.detailChipDelegate
import com.seltafen.fitness.explore.delegate.detailTitleDelegate
import com.seltafen.fitness.explore.delegate.mealPlanFoodItemDelegate
import com.seltafen.fitness.nutrition.adapters.FoodListAdapter
import com.seltafen.fitness.nutrition.delegates.FoodItemDelegate
import com.seltafen.fitness.nutrition.delegates.NutritionInfoPlanDelegate
import com.seltafen.fitness.nutrition.delegates.OrSeparatorDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

/**
 * Meal plan details: banner, title, description, diet chip, nutrition, then each meal group with
 * its foods.
 */
class MealPlanDetailAdapter(
    listener: MealPlanDetailInteractionListener,
    cellActionListener: FoodListAdapter.OnCellActionListener
) : ListDelegationAdapter<List<Cell>>() {

    init {
        // The banner, description and meal header rows use the layout-container builder, which by
        // default accepts a cell that is an instance of the named type and binds it with the given
        // binder into the given layout.
        delegatesManager.addDelegate(
            adapterDelegateLayoutContainer<DetailImageBannerCell, Cell>(
                R.layout.item_detail_image_banner, block = DetailImageBannerHolderBinder
            )
        )
            .addDelegate(detailTitleDelegate(true))
            .addDelegate(
                adapterDelegateLayoutContainer<DetailDescriptionCell, Cell>(
                    R.layout.item_detail_description, block = DetailDescriptionBinder
                )
            )
            .addDelegate(detailChipDelegate())
            .addDelegate(NutritionInfoPlanDelegate())
            .addDelegate(
                adapterDelegateLayoutContainer<MealHeaderCell, Cell>(
                    R.layout.layout_item_suggested_meal_header, block = MealPlanHeaderBinder
                )
            )
            .addDelegate(FoodItemDelegate(cellActionListener))
            .addDelegate(OrSeparatorDelegate())
            .addDelegate(mealPlanFoodItemDelegate(listener))
        // Starts empty until updateItems supplies the plan's cells.
        items = emptyList()
    }

    /**
     * Replaces the whole list and rebinds every row, so a single changed food redraws all of them.
     */
    fun updateItems(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }

    /**
     * onFoodClicked receives the tapped MealFoodInfoCell, which carries its isLock flag.
     */
    interface MealPlanDetailInteractionListener {
        fun onFoodClicked(cell: MealFoodInfoCell)
    }
}
