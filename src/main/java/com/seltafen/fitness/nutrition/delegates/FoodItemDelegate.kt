/*
 * Renders FoodItemCell rows in a RecyclerView adapter built from adapter delegates: isForViewType
 * claims each FoodItemCell, onCreateViewHolder inflates the food row layout, and onBindViewHolder
 * passes the cell to the inner holder's bind. When the cell has no food, bind resets the row to a
 * placeholder. Otherwise it derives deletion-mode styling, a serving summary line, the image, the
 * add-button state and the click handlers from the cell. Recycled views keep earlier state, so
 * bind rewrites visibility, alpha, elevation and listeners on every call, reading the delegate's
 * listeners and showImages as it does.
 */
package com.seltafen.fitness.nutrition.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.isGone
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.FoodItemCell
import com.seltafen.fitness.nutrition.adapters.FoodListAdapter
import com.seltafen.fitness.support.extension.PlaceHolderVariant
import com.seltafen.fitness.support.extension.addSeparator
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.getDimenFromRes
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.FoodRecipeWrap
import com.seltafen.repository.components.UnitSystem
import com.seltafen.repository.components.getUnitSystem
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.data.ConsumptionType
import com.seltafen.repository.data.ExploreFood
import com.seltafen.repository.model.search.SearchFoodItem
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.item_food_cell.view.*
import kotlin.math.roundToInt

/**
 * Both listeners are optional, and with null listeners the row still binds but taps and add or
 * remove actions do nothing; showImages controls the image holder and also decides whether recipes
 * use their day-wise serving.
 */
class FoodItemDelegate(
    val onCellSelectListener: FoodListAdapter.OnCellActionListener? = null,
    val onAddRemoveMealListener: FoodListAdapter.AddRemoveMealListener? = null,
    val showImages: Boolean = false,
    val showLargeImage: Boolean = false
) :
    AbsListItemAdapterDelegate<FoodItemCell, Cell, FoodItemDelegate.CardAdapterViewHolder>() {
    /**
     * Any FoodItemCell is handled here, and other Cell types are left to other delegates.
     */
    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean =
        item is FoodItemCell

    /**
     * Inflating with attachToRoot false lets RecyclerView attach the view itself while parent
     * still supplies the layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        return CardAdapterViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_food_cell, parent, false)
        )
    }

    /**
     * Payloads are ignored, so partial-change notifications still cause a full rebind.
     */
    override fun onBindViewHolder(
        item: FoodItemCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    /**
     * Declared inner so bind can read the delegate's listeners and showImages.
     */
    inner class CardAdapterViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        fun bind(cell: FoodItemCell) {
            with(itemView) {
                // With no food, everything the other branch sets that this placeholder depends on
                // is reset, and all three listeners are cleared so the row cannot fire callbacks
                // for the item it previously showed.
                if (cell.food == null) {
                    Visibility(showImages, holderImage)
                    imageFoodItem.loadImage(null, PlaceHolderVariant.SMALL, PlaceHolderVariant.LOGO)
                    tvFoodName.text = context.getString(R.string.naText)
                    tvServingSize.text = "--"
                    tvServing.text = "--"
                    Visibility(false, tvServingSize)
                    Visibility(false, ivAddCont)
                    itemView.setOnClickListener(null)
                    itemView.setOnLongClickListener(null)
                    ivAdd.setOnClickListener(null)
                } else {
                    Visibility(true, ivAddCont)
                    // isMarkedForDeletion has three states: null means not in selection mode,
                    // false means selectable but unselected (dimmed to 40% alpha, checkbox hidden
                    // for recipes), and true means selected (checked, full alpha, raised
                    // elevation).
                    if (cell.food?.isViewOnlyFood() == false) {
                        if (cell.isMarkedForDeletion == null) {
                            Visibility(false, checkBox)
                            Visibility(true, ivAdd)
                            itemView.alpha = 1.0f
                            ViewCompat.setElevation(itemView, 0.0f)
                        } else if (cell.isMarkedForDeletion == false) {
                            Visibility(cell.food !is FoodRecipeWrap, checkBox)
                            Visibility(false, ivAdd)
                            checkBox.isChecked = false
                            itemView.alpha = 0.40f
                            ViewCompat.setElevation(itemView, 0.0f)
                        } else {
                            Visibility(true, checkBox)
                            Visibility(false, ivAdd)
                            checkBox.isChecked = true
                            itemView.alpha = 1.0f
                            ViewCompat.setElevation(itemView, context.getDimenFromRes(R.dimen.dimen_10))
                        }
                    } else {
                        // View-only foods keep the add button and normal styling whatever their
                        // deletion state.
                        Visibility(false, checkBox)
                        Visibility(true, ivAdd)
                        checkBox.isChecked = false
                        itemView.alpha = 1.0f
                        ViewCompat.setElevation(itemView, 0.0f)
                    }

                    val bullet = resources.getString(R.string.bullet)
                    // A recipe in image mode uses the serving for the day picked by its category,
                    // and every other food uses getServing; with no serving, qty falls back to 1
                    // and serving size to 0.
                    val dayServing = if (cell.food is FoodRecipeWrap && showImages) {
                        (cell.food as FoodRecipeWrap).getDayWiseServing(cell.category)
                    } else {
                        cell.food?.getServing(cell.category)
                    }
                    val qty = dayServing?.qty ?: 1.0
                    val servingSize = dayServing?.servingSize ?: 0.0

                    tvFoodName.text = cell.food?.getName()
                    // Serving count and label, followed by weight and calories separated by bullets
                    var firstHalfString =
                        if (cell.food is FoodRecipeWrap || cell.loggedItem == null) {
                            // For recipes or unlogged items, the count and label are shown only
                            // when the serving's selected type is empty or SERVING; a null serving
                            // fails both checks and leaves the string empty.
                            if (dayServing?.selectedType?.isEmpty() == true || dayServing?.selectedType == ConsumptionType.SERVING.value) "${
                                qty.format(
                                    2
                                )
                            } ${dayServing?.label}" else ""
                        } else {
                            // Logged items decide by the logged entry's selectedType instead,
                            // where null also counts as a serving.
                            cell.loggedItem?.let {
                                if (cell.food !is FoodRecipeWrap && (it.selectedType.isNullOrEmpty() || it.selectedType == ConsumptionType.SERVING.value)) "${
                                    qty.format(
                                        2
                                    )
                                } ${dayServing?.label}" else ""
                            } ?: ""
                        }

                    // Weight is the serving size run through localUnit for the food's serving unit
                    // and then scaled by qty, so qty 2 doubles whatever localUnit returns.
                    val servingInGram =
                        cell.food?.let { servingSize.localUnit(it.getServingUnit()) * qty } ?: 0.0
                    Visibility(false, tvServingSize)
                    // Calories scale with qty and round to the nearest integer: 120.4 with qty 1.5
                    // gives 180.6, shown as 181, and totals of zero or below are left out.
                    val displayCalories = ((dayServing?.macros?.calories ?: 0.0) * qty).roundToInt()
                    // A bullet is added only when text already precedes it, so a missing serving
                    // label leaves no leading bullet; metric units format the weight with one
                    // decimal and other systems with two.
                    if (servingInGram > 0) {
                        firstHalfString += (if (firstHalfString.isNotEmpty()) " $bullet " else "") + "${
                            if (cell.food?.getServingUnit()?.localUnit()?.getUnitSystem() == UnitSystem.METRIC) servingInGram.format(
                                1
                            ).localeDouble()
                                .addSeparator() else servingInGram.format(2)
                                .localeDouble()
                                .addSeparator()
                        } ${cell.food?.getServingUnit()?.localUnit()}"
                        if (displayCalories > 0) {
                            firstHalfString += (if (firstHalfString.isNotEmpty()) " $bullet " else "") + "${
                                displayCalories.format()
                            } ${resources.getString(R.string.calories_notation)}"
                        }
                    } else {
                        // Without a positive weight, calories can still follow the serving label
                        // on their own.
                        if (displayCalories > 0) {
                            firstHalfString += (if (firstHalfString.isNotEmpty()) " $bullet " else "") + "${
                                displayCalories.format()
                            } ${resources.getString(R.string.calories_notation)}"
                        }
                    }
                    tvServing.text = firstHalfString
                    Visibility(showImages, holderImage)
                    imageFoodItem.loadImage(
                        cell.food?.getPicUrl(),
                        PlaceHolderVariant.SMALL,
                        PlaceHolderVariant.LOGO
                    )

                    // Added items show a tick on the add background; both branches hide the right
                    // arrow because only search results show it.
                    if (cell.isAdded) {
                        ivAdd.setImageResource(R.drawable.ic_tick)
                        ivAdd.setBackgroundResource(R.drawable.add_item_btn_background)
                        ivRightArrowContainer.isGone = true
                    } else {
                        ivAdd.setBackgroundResource(R.drawable.remove_item_btn_background)
                        ivAdd.setImageResource(R.drawable.ic_add_icon_blue)
                        ivRightArrowContainer.isGone = true
                    }

                    // Search results swap the add control for the right arrow.
                    if (cell.food is SearchFoodItem) {
                        ivAddCont.isGone = true
                        ivRightArrowContainer.isGone = false
                    }

                    // Only an ExploreFood whose isLock is true counts as locked; other foods or a
                    // null isLock count as unlocked.
                    val isLockState = ((cell.food as? ExploreFood)?.isLock?.equals(true)) ?: false
                    // Locked rows ignore add taps, but plain taps below still reach
                    // onCellSelected.
                    ivAdd.setOnClickListener {
                        if (!isLockState) {
                            if (cell.isAdded) {
                                onAddRemoveMealListener?.onItemRemoved(cell)
                            } else {
                                onAddRemoveMealListener?.onItemAdded(cell)
                            }
                        }
                    }
                    itemView.setOnClickListener {
                        onCellSelectListener?.onCellSelected(cell)
                    }

                    // Returning true consumes the long press so the click listener does not also
                    // fire, and locked rows return false to leave it unconsumed.
                    itemView.setOnLongClickListener {
                        if (!isLockState) {
                            onCellSelectListener?.onCellLongPress(cell)
                            true
                        } else false
                    }
                    // The lock icon is shown or hidden by the same lock state that blocks adding
                    // and long presses.
                    Visibility(isLockState, ivLock)
                }
            }
        }
    }
}
