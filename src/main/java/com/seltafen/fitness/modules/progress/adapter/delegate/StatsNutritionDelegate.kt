/*
 * Renders a nutrition summary card in a RecyclerView built from adapter delegates. The delegate
 * claims every StatsNutritionCell, inflates the card layout and hands each item to its inner view
 * holder. The holder's bind method asks getCalories, getCompliance and getNutritionValues for
 * styled SpannableStrings and writes them into the card's text views through synthetic view
 * accessors. getCompliance also returns a numeric progress. A negative value makes bind switch off
 * the status chip and compliance views, while any other value picks the chip text, colour and
 * background and fills the progress bar. Tapping the card passes the bound item to the click
 * callback given to the delegate.
 */
package com.seltafen.fitness.modules.progress.adapter.delegate

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.modules.progress.ProgressUtils
import com.seltafen.fitness.modules.progress.cell.StatsNutritionCell
import com.seltafen.fitness.modules.progress.viewmodel.StatsRangeType
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.data.HomeViewType
import com.seltafen.repository.util.ConfigUtils
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.cell_stats_nutrition.view.*

import kotlin.math.roundToInt

/**
 * The inner view holder reads onCellClick from this instance when a card is tapped, so the holder
 * needs access to its enclosing delegate.
 */
class StatsNutritionDelegate(
    private val onCellClick: (Cell) -> Unit,
    statsRangeType: StatsRangeType
) : AbsListItemAdapterDelegate<StatsNutritionCell, Cell, StatsNutritionDelegate.StatsNutritionViewHolder>() {
    /**
     * Selection is by type alone, so any StatsNutritionCell is routed here whatever its position
     * in the list.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is StatsNutritionCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): StatsNutritionViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself, while passing
        // parent still lets the XML layout params apply.
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.cell_stats_nutrition, parent, false)
        return StatsNutritionViewHolder(view, onCellClick)
    }

    override fun onBindViewHolder(
        item: StatsNutritionCell,
        holderStats: StatsNutritionViewHolder,
        payloads: MutableList<Any>
    ) {
        // Payloads are ignored, so a partial update rebinds the whole card.
        holderStats.bind(item)
    }

    inner class StatsNutritionViewHolder(itemView: View, private val onClick: (Cell) -> Unit) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(item: StatsNutritionCell) {
            val calorieData = getCalories(itemView, item)
            itemView.tv_calories_value.text = calorieData
            // The compliance pair is computed once, and its first value drives the visibility, the
            // chip styling and the progress bar below, which keeps all three consistent.
            val compliance = getCompliance(itemView, item)
            val progress = compliance.first
            itemView.tv_nutrition_compliance.text = compliance.second
            // getCompliance returns -1.0 when the calorie goal or the completed calories is not
            // above zero. That value lands here and passes false to Visibility for the chip and
            // compliance views.
            if (progress < 0) {
                Visibility(
                    false,
                    itemView.tv_status,
                    itemView.tv_nutrition_compliance,
                    itemView.tv_nutrition_compliance_label
                )
            } else {
                // The status text and its colour come back as a pair keyed on the rounded
                // percentage.
                val complianceText =
                    ProgressUtils.getStatsStatusTextColor(progress.roundToInt(), HomeViewType.NUTRITION)
                if (complianceText != null) {
                    Visibility(
                        true, itemView.tv_status,
                        itemView.tv_nutrition_compliance,
                        itemView.tv_nutrition_compliance_label
                    )
                    itemView.tv_status.text = complianceText.first
                    // The colour value is a hex code without the leading hash, so the hash is
                    // prepended here. The same value, or an empty string when it is null, is used
                    // to build the chip background.
                    itemView.tv_status.setTextColor(Color.parseColor("#${complianceText.second}"))
                    itemView.tv_status.background = ProgressUtils.getStatsStatusBackground(
                        progress.roundToInt(),
                        complianceText.second ?: ""
                    )
                }
            }


            // Outline shadow colours exist only from API 28, so elevation and shadow tint are set
            // on those devices alone, and older ones keep the layout's defaults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                itemView.nutritionLayout.cardElevation = itemView.resources.getDimension(R.dimen.margin_6)
                itemView.nutritionLayout.outlineAmbientShadowColor = ContextCompat.getColor(itemView.context, R.color.black_shadow)
                itemView.nutritionLayout.outlineSpotShadowColor = ContextCompat.getColor(itemView.context, R.color.black_shadow)
            }

            // Any exception from reading the meal colour or applying the tint is swallowed, and
            // the bar keeps the tint it already had.
            try {
                itemView.pb_nutrition.progressTintList =
                    ColorStateList.valueOf(ConfigUtils.getMealColor())
            } catch (e: Exception) {
                //ignore
            }

            // The -1.0 sentinel or an exact 0.0 still sets the bar to 1, so a thin sliver shows.
            // Any other value is rounded, so 74.6 becomes 75.
            itemView.pb_nutrition.progress =
                if (progress == -1.0 || progress == 0.0) 1 else progress.roundToInt()

            // Protein, fat and carbs arrive in that order as the first, second and third values of
            // the Triple.
            val nutritionValues = getNutritionValues(itemView, item)
            itemView.tv_protein_value.text = nutritionValues.first
            itemView.tv_fat_value.text = nutritionValues.second
            itemView.tv_carbs_value.text = nutritionValues.third


            // The click reports the item captured in this bind call to the delegate's onCellClick.
            itemView.setSafeOnClickListener {
                onCellClick(item)
            }
        }

        /**
         * Builds the calorie figure in three cases. With no goal and nothing eaten it gives "- ".
         * With no goal it shows the completed amount alone. With a goal it shows completed against
         * goal through nutrition_avg_cals.
         */
        private fun getCalories(itemView: View, item: StatsNutritionCell): SpannableString {
            // The goal test is an exact comparison with 0.0, so any other goal, a negative one
            // included, takes the with-goal branch. Completed calories below 0.5 round to 0 and
            // give the dash.
            val calorieData = if (item.caloriesGoal == 0.0) {
                //If no goal set, show only the completed calories
                if (item.completedCalories.roundToInt() == 0) {
                    "- "
                } else {
                    itemView.context.getString(
                        R.string.nutrition_avg_cals_no_goal,
                        ProgressUtils.checkZeroProgress(
                            item.completedCalories.roundToInt().format()
                        )
                    )
                }
            } else {
                itemView.context.getString(
                    R.string.nutrition_avg_cals,
                    ProgressUtils.checkZeroProgress(
                        item.completedCalories.roundToInt().format()
                    ), item.caloriesGoal.roundToInt().format()
                )
            }
            val data = SpannableString(calorieData)
            // Styling splits on the first slash when there is one, otherwise on the first space.
            // The part before the separator is bold, and the rest, separator included, is drawn at
            // half size. For "- " the space is at index 1, so "-" is bold and the trailing space
            // is halved.
            if (data.contains("/")) {
                data.setSpan(StyleSpan(Typeface.BOLD), 0, data.indexOf("/"), Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                data.setSpan(
                    RelativeSizeSpan(0.5f), data.indexOf("/"), data.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            } else if (data.contains(" ")) {
                data.setSpan(StyleSpan(Typeface.BOLD), 0, data.indexOf(" "), Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                data.setSpan(
                    RelativeSizeSpan(0.5f), data.indexOf(" "), data.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
            return data
        }

        /**
         * Returns the progress that bind uses for the chip and the bar, paired with the styled
         * compliance text.
         */
        private fun getCompliance(
            itemView: View,
            item: StatsNutritionCell
        ): Pair<Double, SpannableString> {
            // Both values must be above zero to get a percentage. For example, a goal of 2000 with
            // 1500 completed gives 1500 / 2000 * 100 = 75.0 before parabolicCompliance reshapes
            // it.
            val nutritionData = if (item.caloriesGoal > 0
                && item.completedCalories > 0
            ) {
                (item.completedCalories / item.caloriesGoal) * 100
            } else {
                -1.0 //no plan
            }

            // parabolicCompliance also runs on the -1.0 sentinel, but its result is used only when
            // nutritionData is a real percentage.
            val progress = ProgressUtils.parabolicCompliance(nutritionData)
            // The sentinel shows the dash string. Otherwise the rounded parabolic value is
            // formatted through the percentage string.
            val data = SpannableString(
                if (nutritionData == -1.0 || nutritionData == 0.0) itemView.context.getString(
                    R.string.summary_dash
                ) else itemView.context.getString(
                    R.string.percentage,
                    progress.roundToInt().toString()
                )
            )

            // Bold covers the text up to the percent sign, or all of it when there is none, as
            // with the dash. The sign and anything after it are halved only when the sign is
            // present.
            data.setSpan(
                StyleSpan(Typeface.BOLD), 0,
                if (data.indexOf("%") == -1) data.length else data.indexOf("%"),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            if (data.contains("%")) {
                data.setSpan(
                    RelativeSizeSpan(0.5f), data.indexOf("%"), data.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
            // Returning -1.0 here instead of the parabolic value keeps the sentinel intact, so
            // bind can detect the no-plan case with progress < 0.
            return Pair((if (nutritionData == -1.0) nutritionData else progress), data)
        }

        /**
         * Builds the three macro strings with the same three-case logic as getCalories. The
         * differences are the nutrition_value strings, plain toString in place of format, and a
         * 0.8 size for the part after the separator.
         */
        private fun getNutritionValues(
            itemView: View,
            item: StatsNutritionCell
        ): Triple<CharSequence, CharSequence, CharSequence> {
            //Protein
            val proteinData = if (item.proteinGoal == 0.0) {
                //If no goal set, show only the completed protein
                if (item.completedProtein.roundToInt() == 0) {
                    "- "
                } else {
                    itemView.context.getString(
                        R.string.nutrition_value_no_goal,
                        ProgressUtils.checkZeroProgress(item.completedProtein.roundToInt().toString())
                    )
                }
            } else {
                itemView.context.getString(
                    R.string.nutrition_value,
                    ProgressUtils.checkZeroProgress(item.completedProtein.roundToInt().toString()),
                    item.proteinGoal.roundToInt().toString()
                )
            }
            // Same split as in getCalories: bold before the first slash or space, then 0.8 size
            // from the separator to the end.
            val protein = SpannableString(proteinData)
            if (protein.contains("/")) {
                protein.setSpan(StyleSpan(Typeface.BOLD), 0, protein.indexOf("/"), Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                protein.setSpan(
                    RelativeSizeSpan(0.8f), protein.indexOf("/"), protein.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            } else if (protein.contains(" ")) {
                protein.setSpan(StyleSpan(Typeface.BOLD), 0, protein.indexOf(" "), Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                protein.setSpan(
                    RelativeSizeSpan(0.8f), protein.indexOf(" "), protein.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            }

            //Fat
            val fatVal = if (item.fatGoal == 0.0) {
                //If no goal set, show only the completed fat
                if (item.completedFat.roundToInt() == 0) {
                    "- "
                } else {
                    itemView.context.getString(
                        R.string.nutrition_value_no_goal,
                        ProgressUtils.checkZeroProgress(item.completedFat.roundToInt().toString())
                    )
                }

            } else {
                itemView.context.getString(
                    R.string.nutrition_value,
                    ProgressUtils.checkZeroProgress(item.completedFat.roundToInt().toString()),
                    item.fatGoal.roundToInt().toString()
                )
            }

            val fat = SpannableString(fatVal)
            if (fat.contains("/")) {
                fat.setSpan(StyleSpan(Typeface.BOLD), 0, fat.indexOf("/"), Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                fat.setSpan(
                    RelativeSizeSpan(0.8f), fat.indexOf("/"), fat.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            } else if (fat.contains(" ")) {
                fat.setSpan(StyleSpan(Typeface.BOLD), 0, fat.indexOf(" "), Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                fat.setSpan(
                    RelativeSizeSpan(0.8f), fat.indexOf(" "), fat.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            }

            //Carbs
            val carbsData = if (item.carbsGoal == 0.0) {
                //If no goal set, show only the completed carbs
                if (item.completedCarbs.roundToInt() == 0) {
                    "- "
                } else {
                    itemView.context.getString(
                        R.string.nutrition_value_no_goal,
                        ProgressUtils.checkZeroProgress(item.completedCarbs.roundToInt().toString())
                    )
                }
            } else {
                itemView.context.getString(
                    R.string.nutrition_value,
                    ProgressUtils.checkZeroProgress(item.completedCarbs.roundToInt().toString()),
                    item.carbsGoal.roundToInt().toString()
                )
            }
            val carbs = SpannableString(carbsData)
            if (carbs.contains("/")) {
                carbs.setSpan(StyleSpan(Typeface.BOLD), 0, carbs.indexOf("/"), Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                carbs.setSpan(
                    RelativeSizeSpan(0.8f), carbs.indexOf("/"), carbs.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            } else if (carbs.contains(" ")) {
                carbs.setSpan(StyleSpan(Typeface.BOLD), 0, carbs.indexOf(" "), Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                carbs.setSpan(
                    RelativeSizeSpan(0.8f), carbs.indexOf(" "), carbs.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
            // The order must match bind, which writes the first value to protein, the second to
            // fat and the third to carbs.
            return Triple(protein, fat, carbs)
        }


    }
}
