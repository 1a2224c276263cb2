/*
 * Renders a home-screen nutrition card in a RecyclerView built from adapter delegates: the
 * delegate claims NutritionCell items, inflates the nutrition_delegate layout and passes each cell
 * to its view holder. The holder's bind sizes the card from the cell width, fills consumed and
 * target macro texts and progress bars, and picks either a gradient background or a meal thumbnail
 * loaded with Glide. A per-holder generation counter keeps a late image load from landing on a
 * holder that has since been rebound. When the model has no meals, bind shows a call-to-action
 * panel whose button routes to one of the two constructor callbacks.
 */
package com.seltafen.fitness.ui.home.cardView.adapter.delegate

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.modules.home.cell.homeActivity.NutritionCell
import com.seltafen.fitness.modules.home.model.NutritionModel
import com.seltafen.fitness.support.extension.dipToPixels
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.isValidForGlide
import com.seltafen.fitness.support.extension.setVisibility
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.optimizedImageUrl
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.util.ConfigUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlin.math.roundToInt

/**
 * The three callbacks are not used by the delegate itself; each new view holder receives them, so
 * every card shares the same handlers.
 */
class NutritionDelegate(
    private val onCellClick: (Cell) -> Unit,
    private val openOnBoardingClick: () -> Unit,
    private val exploreMealPlanClick: () -> Unit
) :
    AbsListItemAdapterDelegate<NutritionCell, Cell, NutritionDelegate.NutritionDelegateViewHolder>() {
    /**
     * The type test alone decides ownership, so every NutritionCell in the list is bound here
     * whatever its position.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is NutritionCell
    }

    /**
     * Inflates with attachToRoot false because the RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup): NutritionDelegateViewHolder {
        return NutritionDelegateViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.nutrition_delegate, parent, false),
            onCellClick,
            openOnBoardingClick,
            exploreMealPlanClick
        )
    }

    /**
     * Payloads are ignored, so each bind, partial or full, reruns the whole holder setup from the
     * cell's meals, firstElement and width.
     */
    override fun onBindViewHolder(
        item: NutritionCell,
        holder: NutritionDelegateViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item, item.meals, item.firstElement, item.width)
    }

    /**
     * Rebinding is done entirely in bind; the holder keeps no model, only the callbacks and a
     * generation counter.
     */
    class NutritionDelegateViewHolder(
        itemView: View,
        private val onClick: (Cell) -> Unit,
        private val openOnBoardingClick: () -> Unit,
        private val exploreMealPlanClick: () -> Unit
    ) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Raised on every bind; async callbacks capture the value at their bind and do nothing
         * once it has moved on, meaning the holder now shows another cell.
         */
        private var bindGeneration = 0

        fun bind(
            cell: NutritionCell,
            item: NutritionModel?,
            firstElement: Boolean,
            width: Int
        ) {
            // Fixed horizontal margin in dp, converted to pixels below and taken off the card
            // width.
            val marginInDp = 30

            // Rounds half up; at density 2.0 this gives 30 * 2.0 + 0.5 = 60.5, truncated to 60 px.
            val marginInPixels: Int = (marginInDp * itemView.context.resources.displayMetrics.density + 0.5f).toInt()
// Subtract the horizontal margin from the item width
            val holePunchWidth: Int = width - marginInPixels
            itemView.findViewById<CardView>(R.id.nutritionLayout).requestLayout()
            itemView.findViewById<CardView>(R.id.nutritionLayout).layoutParams.width = holePunchWidth
            itemView.findViewById<AppCompatTextView>(R.id.nutritionText).text = item?.title

            // Each macro bar gets a value derived from the consumed amount and the meal plan's
            // target; with a null model both arguments are null.
            val protein = getPercentage(item?.nutritionProgress?.protein, item?.meals?.macros?.protein)
            itemView.findViewById<ProgressBar>(
                R.id.proteinProgress
            )?.progress = protein
            Visibility(false, itemView.findViewById(R.id.vWorkoutProteinProgressBar))

            val carb = getPercentage(item?.nutritionProgress?.carbs, item?.meals?.macros?.carbs)
            itemView.findViewById<ProgressBar>(
                R.id.carbsProgress
            )?.progress = carb
            Visibility(false, itemView.findViewById(R.id.vWorkoutCarbProgressBar))

            val fat = getPercentage(item?.nutritionProgress?.fat, item?.meals?.macros?.fat)
            itemView.findViewById<ProgressBar>(
                R.id.fatProgress
            )?.progress = fat
            Visibility(false, itemView.findViewById(R.id.vWorkoutFatProgressBar))


            val cals = getPercentage(item?.nutritionProgress?.calories, item?.meals?.macros?.calories)
            itemView.findViewById<ProgressBar>(
                R.id.calsProgress
            )?.progress = cals
            // The calories bar's companion view gets true only when a meal plan exists and the
            // calorie value came out as 0; the other three companions always get false.
            Visibility(
                (cals == 0 && item?.meals != null), itemView.findViewById(
                    R.id.vWorkoutCalsProgressBar
                )
            )

            // Consumed calories are rounded before formatting, so 1849.6 shows from 1850; with no
            // progress data the text is a literal "0".
            itemView.findViewById<AppCompatTextView>(R.id.availableCalories).text =
                item?.nutritionProgress?.let { it.calories.roundToInt().format() } ?: "0"

            // With a calorie target the label uses nutrition_slash_cals and is flagged by whether
            // the target is above zero; when the model, meals, macros or calories are null it
            // falls back to the plain cals string and is flagged true.
            item?.meals?.macros?.calories?.let {
                Visibility(it > 0, itemView.findViewById(R.id.maxCalories))
                itemView.findViewById<TextView>(R.id.maxCalories).text = itemView.context.getString(
                    com.seltafen.fitness.ui.R.string.nutrition_slash_cals, it.roundToInt().format()
                )

            } ?: run {
                Visibility(true, itemView.findViewById(R.id.maxCalories))
                itemView.findViewById<TextView>(R.id.maxCalories).text =
                    itemView.context.getString(R.string.cals)
            }

            itemView.findViewById<TextView>(R.id.proteinConsumed).text =
                item?.nutritionProgress?.let { it.protein.roundToInt().format() } ?: "0"

            // Unlike calories, the protein target text is only written when above zero; for zero
            // or null the view gets false, and the text is left from the last bind.
            item?.meals?.macros?.protein?.let {
                Visibility(it > 0, itemView.findViewById(R.id.proteinAssigned))
                if (it > 0) itemView.findViewById<TextView>(R.id.proteinAssigned).text =
                    itemView.context.getString(
                        com.seltafen.fitness.ui.R.string.text_slashValues, it.roundToInt().format()
                    )

            } ?: run {
                Visibility(false, itemView.findViewById(R.id.proteinAssigned))
            }

            itemView.findViewById<TextView>(R.id.fatConsumed).text =
                item?.nutritionProgress?.let { it.fat.roundToInt().format() } ?: "0"

            item?.meals?.macros?.fat?.let {
                Visibility(it > 0, itemView.findViewById(R.id.fatAssigned))
                if (it > 0) itemView.findViewById<TextView>(R.id.fatAssigned).text =
                    itemView.context.getString(com.seltafen.fitness.ui.R.string.text_slashValues, it.roundToInt().format())

            } ?: run {
                Visibility(false, itemView.findViewById(R.id.fatAssigned))
            }

            itemView.findViewById<TextView>(R.id.carbsConsumed).text =
                item?.nutritionProgress?.let { it.carbs.roundToInt().format() } ?: "0"

            item?.meals?.macros?.carbs?.let {
                Visibility(it > 0, itemView.findViewById(R.id.carbsAssigned))
                if (it > 0) itemView.findViewById<TextView>(R.id.carbsAssigned).text =
                    itemView.context.getString(com.seltafen.fitness.ui.R.string.text_slashValues, it.roundToInt().format())

            } ?: run {
                Visibility(false, itemView.findViewById(R.id.carbsAssigned))
            }
            // Shadow colours are set only on API 28 (P) and later, the level where the outline
            // shadow colour setters exist; older devices keep the card's default shadow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                itemView.findViewById<CardView>(R.id.nutritionLayout)?.cardElevation = itemView.resources.getDimension(R.dimen.margin_6)
                itemView.findViewById<CardView>(R.id.nutritionLayout)?.outlineAmbientShadowColor = ContextCompat.getColor(itemView.context, R.color.black_shadow)
                itemView.findViewById<CardView>(R.id.nutritionLayout)?.outlineSpotShadowColor = ContextCompat.getColor(itemView.context, R.color.black_shadow)
            }

            // Create a GradientDrawable from ConfigUtils meal colors with a 12dp corner radius
            val mealGradientDrawable = ViewUtils.getGradientDrawable(
                ConfigUtils.getMealColors(),
                GradientDrawable.Orientation.TR_BL,
                itemView.context.dipToPixels(12f).toFloat()
            )

            // The pattern icon follows the cell flag and the gloss is set true here; both are set
            // false again once a thumbnail loads.
            Visibility(cell.showsHomeCardPattern, itemView.findViewById(R.id.iv_overlay_icon))
            Visibility(true, itemView.findViewById(R.id.iv_overlay_gloss))
            // Captured before any async work so both the posted runnable and the Glide callback
            // can tell whether this bind is still current.
            val generation = ++bindGeneration
            // If there's no thumbnail, use the gradient background
            if (item?.meals?.thumbnail.isNullOrEmpty()) {
                // No thumbnail: the gradient stays as the final background and the outline
                // nutrition icon is set on the overlay.
                itemView.findViewById<ConstraintLayout>(R.id.cl_meal)?.background = mealGradientDrawable
                itemView.findViewById<View>(R.id.gradient_before)?.visibility = View.GONE
                itemView.findViewById<AppCompatImageView>(R.id.iv_overlay_icon)?.setImageDrawable(ContextCompat.getDrawable(itemView.context, R.drawable.ic_nutrition_outline_white))

            }
            // Otherwise, load the meal image into the card background
            else {
                itemView.findViewById<View>(R.id.gradient_before)?.visibility = View.GONE
                // The gradient is set first as a placeholder so the card is not blank while the
                // image loads.
                itemView.findViewById<ConstraintLayout>(R.id.cl_meal)?.background = mealGradientDrawable
                val clMeal = itemView.findViewById<ConstraintLayout>(R.id.cl_meal)

                // Posting defers the load so that the clMeal width and height read for the Glide
                // target are taken later in the message queue, after the layout requested above
                // has had a chance to run.
                clMeal?.post {
                    // Skips the load when another bind has happened since, or when the context
                    // fails the isValidForGlide check.
                    if (generation == bindGeneration && clMeal.context?.isValidForGlide() == true) {
                        Glide.with(itemView.findViewById<ConstraintLayout>(R.id.cl_meal))
                            .load(optimizedImageUrl(item?.meals?.thumbnail ?: ""))
                            .centerCrop()
                            .into(object : CustomTarget<Drawable>(clMeal.width, clMeal.height) {
                                override fun onResourceReady(
                                    resource: Drawable,
                                    transition: Transition<in Drawable>?
                                ) {
                                    // Checked again because the image can arrive after the holder
                                    // has been rebound, which would otherwise put the old cell's
                                    // photo on the new card.
                                    if (generation != bindGeneration) return
                                    clMeal.background = resource
                                    clMeal.findViewById<View>(R.id.gradient_before)?.visibility = View.VISIBLE
                                    // With a photo as background, the gradient_before view is
                                    // shown and the pattern icon and gloss are set false.
                                    Visibility(false, clMeal.findViewById(R.id.iv_overlay_icon), clMeal.findViewById(R.id.iv_overlay_gloss))

                                }

                                // Left empty, so the loaded drawable stays as the background when
                                // Glide clears the target.
                                override fun onLoadCleared(placeholder: Drawable?) {
                                }
                            })
                    }
                }
            }

            // The click passes a new NutritionCell built from the model, first-element flag and
            // width, not the bound cell instance.
            itemView.setOnClickListener {
                onClick(
                    NutritionCell(
                        item, firstElement, width
                    )
                )
            }
            // No meal plan: the target-calories panel is shown, and the card height ratio depends
            // on which call to action applies.
            if (item?.meals == null) {
                itemView.findViewById<ConstraintLayout>(R.id.cl_target_calories).setVisibility(true)
                if (cell.showCalcTargetView) {
                    itemView.findViewById<AppCompatButton>(R.id.ctaNutrition).text =
                        keyToString(itemView.context, "completeProfile", com.seltafen.fitness.ui.R.string.completeProfile)
                    itemView.findViewById<AppCompatTextView>(R.id.inCompleteOnBoardingText)
                        .setVisibility(true)
                    itemView.findViewById<AppCompatTextView>(R.id.inCompleteOnBoardingText).text =
                        keyToString(
                            itemView.context,
                            "getRecommendedPlanTitle",
                            com.seltafen.fitness.ui.R.string.getRecommendedPlanTitle
                        )
                    // Ratio 1.0 makes the card square; with width 1080 px and a 60 px margin the
                    // height is 1020.
                    itemView.findViewById<CardView>(R.id.nutritionLayout).layoutParams.height =
                        (holePunchWidth / 1.0f).toInt()
                } else if (cell.showExploreNutritionView) {
                    itemView.findViewById<AppCompatTextView>(R.id.inCompleteOnBoardingText)
                        .setVisibility(false)
                    itemView.findViewById<AppCompatButton>(R.id.ctaNutrition).text = keyToString(
                        itemView.context,
                        "exploreMealPlans",
                        com.seltafen.fitness.ui.R.string.exploreMealPlans
                    )
                    // A 1.1 ratio gives 1020 / 1.1 = 927.27, truncated to 927 px.
                    itemView.findViewById<CardView>(R.id.nutritionLayout).layoutParams.height =
                        (holePunchWidth / 1.1f).toInt()
                } else {
                    itemView.findViewById<ConstraintLayout>(R.id.cl_target_calories)
                        .setVisibility(false)
                    // Neither call to action applies, so the panel is hidden and the default ratio
                    // is used: 1020 / 1.33 = 766.9, truncated to 766 px.
                    itemView.findViewById<CardView>(R.id.nutritionLayout).layoutParams.height =
                        (holePunchWidth / 1.33f).toInt()
                }

                // Reads the cell flags when clicked, with the same precedence as the layout choice
                // above; if neither flag is set the click does nothing.
                itemView.findViewById<AppCompatButton>(R.id.ctaNutrition).setOnClickListener {
                    if (cell.showCalcTargetView) {
                        openOnBoardingClick.invoke()
                    } else if (cell.showExploreNutritionView) {
                        exploreMealPlanClick.invoke()
                    }
                }
            } else {
                // A meal plan exists, so the call-to-action panel is hidden and the card takes the
                // default 1.33 height ratio.
                itemView.findViewById<ConstraintLayout>(R.id.cl_target_calories)
                    .setVisibility(false)
                itemView.findViewById<CardView>(R.id.nutritionLayout).layoutParams.height =
                    (holePunchWidth / 1.33f).toInt()
            }
        }
    }
}
