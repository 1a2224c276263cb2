/*
 * Shows a list of activity records as grid cards in a RecyclerView, each with a title, a styled
 * value-and-goal line, a progress bar and an overlay icon chosen by type. onBindViewHolder looks
 * up the record by position and passes it to the holder's bindView, which sets the shared
 * background and calls the helper methods. Those helpers parse the record's subtitle as the
 * current value and its goal as the target, stripping commas before converting to Double. Distance
 * records get extra unit conversion before display and before the progress is computed. On API 28
 * and above the card also gets elevation and shadow colours.
 */
package com.seltafen.fitness.ui.home.cardView.adapter

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.model.ActivityModel
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.utils.NumberFormatter
import com.seltafen.fitness.support.utils.setFontSize
import com.seltafen.fitness.support.utils.setStyle
import com.seltafen.fitness.support.utils.toSpannableString
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.data.ActivityViewType
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.repository.components.localUnit
import kotlinx.android.synthetic.main.activities_grid_single_element.view.*
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.math.RoundingMode

/**
 * The single GradientDrawable passed in is assigned as the background of every bound card, so all
 * cards share that one instance.
 */
class ActivitiesGridAdapter(
    private val itemList: List<ActivityModel>,
    val gColor: GradientDrawable,
    val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.activities_grid_single_element, parent, false)
        return ActivityElementViewHolder(v)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * The cast holds because onCreateViewHolder creates only ActivityElementViewHolder, whatever
     * the viewType.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val currentActivity = itemList[position]
        (viewHolder as ActivityElementViewHolder).bindView(currentActivity)
    }

    inner class ActivityElementViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindView(activityModel: ActivityModel) {
            with(itemView) {
                background = gColor
                // The progress bar is shown whenever goal is non-null and non-empty, so a goal of
                // "0" still shows it.
                Visibility(activityModel.goal.isNullOrEmpty().not(),activityProgress)
                setGradientOverlayIcon(activityModel.type)
                activities_card_head.text = activityModel.title
                activities_card_value.text = getCurrentActivityFormattedValue(activityModel)
                activityProgress.progress = getActivityCompletionProgress(activityModel)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    cv_activity.cardElevation = resources.getDimension(R.dimen.margin_6)
                    cv_activity.outlineAmbientShadowColor = ContextCompat.getColor(context, R.color.black_shadow)
                    cv_activity.outlineSpotShadowColor = ContextCompat.getColor(context, R.color.black_shadow)
                }
            }
        }

        /**
         * The when is used as an expression without an else branch, so a new ActivityViewType
         * entry will not compile until it is given a drawable here.
         */
        private fun setGradientOverlayIcon(activityType: ActivityViewType?) {
            // With no type, the overlay icon is hidden.
            if (activityType == null) {
                Visibility(false, itemView.iv_overlay_icon)
                return
            }
            itemView.apply {
                Visibility(true, iv_overlay_icon)
                iv_overlay_icon.setImageDrawable(
                    ContextCompat.getDrawable(context, when (activityType) {
                        ActivityViewType.STEPS -> R.drawable.ic_shoe_outline_white
                        ActivityViewType.FLIGHTS_CLIMBED -> R.drawable.ic_stairs_outline_white
                        ActivityViewType.MOVE_MINUTES -> R.drawable.ic_move_minutes
                        ActivityViewType.DISTANCE_TRAVELLED -> R.drawable.ic_distance_outline_white
                        ActivityViewType.ENERGY_BURNED -> R.drawable.ic_zap_outline_white
                    })
                )
            }
        }

        /**
         * The value and the unit label both come from the "distance" key, so they stay consistent
         * with each other; a null value becomes 0.0 without being converted.
         */
        private fun getDistanceValue(value: Double?): Pair<Double, String> {
            val distanceValue = value?.let { it.localUnit("distance") } ?: 0.0
            val unit = "distance".localUnit()
            return Pair(distanceValue, unit)
        }

        private fun getCurrentActivityFormattedValue(currentActivity: ActivityModel): SpannableString {
            // Commas are removed before parsing, so "1,234" becomes 1234.0; a null or unparseable
            // subtitle gives null.
            val currentValue = currentActivity.subtitle?.replace(",", "")?.toDoubleOrNull()

            // Non-distance types show the value truncated to Int, so 1234.7 is shown as 1234, and
            // a missing value is shown as 0.
            var activityValue = GoogleFitApi.getFormattedNumberValue(currentValue?.toInt() ?: 0)
            val totalValue = currentActivity.goal?.replace(",", "")?.toDoubleOrNull() ?: 0.0
            // A goal that is zero, missing or unparseable leaves the goal segment empty, but the
            // spaces around it in the joined string remain.
            var totalValueAsString = if(totalValue > 0.0) "/ ${NumberFormatter.formatActivityReadable(totalValue.toLong())}" else ""
            var units = ""
            when (currentActivity.type) {
                ActivityViewType.DISTANCE_TRAVELLED -> {
                    if(totalValue > 0.0) {
                        // For distance, the goal is localized as given and then truncated to a
                        // whole number.
                        totalValueAsString = "/ ${NumberFormatter.formatActivityReadable(totalValue.localUnit("distance").toLong())}"
                    }
                    // current distance is in meters, converted to kilometers before localizing
                    val distanceValue = getDistanceValue(currentValue?.let { it / 1000 } ?: 0.0)
                    // Replaces the integer value with the localized distance formatted to one
                    // decimal place.
                    activityValue = distanceValue.first.format(1, RoundingMode.HALF_UP)
                    units = distanceValue.second
                }
                ActivityViewType.ENERGY_BURNED -> {
                    units = "cals"
                }
                ActivityViewType.FLIGHTS_CLIMBED -> {
                    units = "floors"
                }
                ActivityViewType.MOVE_MINUTES -> {
                }
                ActivityViewType.STEPS -> {
                }
            }
            // The current value comes first in the string, so the range 0 to activityValue.length
            // covers only that value.
            var valueWithUnits = "$activityValue $totalValueAsString $units".toSpannableString()
            valueWithUnits = valueWithUnits.setStyle(
                Typeface.BOLD,
                0,
                activityValue.length
            )
            // The font size is applied over the same leading range as the bold style, leaving the
            // goal and the units unchanged.
            valueWithUnits = valueWithUnits.setFontSize(
                2f, 0,
                activityValue.length
            )
            return valueWithUnits
        }

        /**
         * Returns the truncated percentage, for example 5000 of 10000 steps gives 50. It is not
         * capped, so 12000 of 10000 gives 120.
         */
        private fun getActivityCompletionProgress(currentActivity: ActivityModel): Int {
            var currentValue: Double? = currentActivity.subtitle?.replace(",", "")?.toDoubleOrNull()

            var totalValue: Double? = currentActivity.goal?.replace(",", "")?.toDoubleOrNull()
            // For distance, a null current value becomes 0.0 and so yields 0 below, and a null
            // goal becomes 0.0 and so takes the 100 branch.
            if (currentActivity.type == ActivityViewType.DISTANCE_TRAVELLED) {
                currentValue =
                    GoogleFitApi.getMeterToKiloMeter(currentValue)?.let { it.localUnit("distance") } ?: 0.0
                totalValue = totalValue?.let { it.localUnit("distance") } ?: 0.0
            }

            // A zero or missing current value gives 0 even when there is no goal, which is why it
            // is checked before the goal.
            return if(currentValue == null || currentValue == 0.0) {
                0
            } else if((totalValue == null || totalValue == 0.0)){
                100
            } else {
                ((currentValue / totalValue) * 100).toInt()
            }

        }
    }

}
