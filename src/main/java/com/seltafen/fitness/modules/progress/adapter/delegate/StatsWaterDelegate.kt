/*
 * Draws a water-intake stats card in a RecyclerView through an adapter delegate. The delegate
 * claims only StatsWaterCell items, inflates cell_stats_water for them, and passes each item to
 * the view holder's bind. bind builds two styled texts: a completed-versus-goal average and a
 * compliance percentage. The numeric compliance then drives whether the status views show, the
 * status label and colour, and the progress bar value. Taps on the card call the onCellClick
 * callback with the bound item.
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
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.progress.ProgressUtils
import com.seltafen.fitness.modules.progress.cell.StatsWaterCell
import com.seltafen.fitness.modules.progress.viewmodel.StatsRangeType
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.data.HomeViewType
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.util.ConfigUtils
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.cell_stats_water.view.*
import kotlin.math.roundToInt

/**
 * onCellClick receives the StatsWaterCell that was bound when its card is tapped.
 */
class StatsWaterDelegate(
    val onCellClick: (Cell) -> Unit,
    statsRangeType: StatsRangeType
) : AbsListItemAdapterDelegate<StatsWaterCell, Cell, StatsWaterDelegate.StatsWaterViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup): StatsWaterViewHolder {
        return StatsWaterViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.cell_stats_water, parent, false),
            onCellClick
        )
    }

    /**
     * Only StatsWaterCell items match, so every other Cell type is left to other delegates in the
     * same adapter.
     */
    override fun isForViewType(item: Cell, items: List<Cell>, position: Int): Boolean {
        return item is StatsWaterCell
    }

    override fun onBindViewHolder(
        item: StatsWaterCell,
        holderStats: StatsWaterViewHolder,
        payloads: List<Any>
    ) {
        // payloads are not read, so every bind redraws the whole card from the item.
        holderStats.bind(item)
    }

    inner class StatsWaterViewHolder(itemView: View, private val onClick: (Cell) -> Unit) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: StatsWaterCell) {
            itemView.apply {
                val avg = getWaterAvg(itemView, item)
                tv_water_complete_count.text = avg
                // waterProgress is the percentage from getCompliance, or -1.0 when the item has no
                // water goal.
                val (waterProgress, compliance) = getCompliance(itemView, item)
                tv_water_compliance.text = compliance
                // A zero or -1.0 (no goal) value hides the status chip and both compliance views,
                // leaving only the average text and bar.
                if (waterProgress <= 0)
                    Visibility(false, tv_status, tv_water_compliance, tv_water_compliance_label)
                else {
                    val color =
                        ProgressUtils.getStatsStatusTextColor(waterProgress.roundToInt(), HomeViewType.WATER)

                    // The status views are shown and filled only when a colour pair comes back.
                    // first is the label text. second is a hex colour that gets a '#' prepended
                    // before parsing.
                    color?.also {

                        Visibility(true, tv_status, tv_water_compliance, tv_water_compliance_label)
                        tv_status.text = it.first
                        tv_status.setTextColor(Color.parseColor("#${it.second}"))
                        tv_status.background = ProgressUtils.getStatsStatusBackground(
                            waterProgress.roundToInt(),
                            it.second ?: ""
                        )
                    }

                }

                // Elevation and shadow colours are set only on API 28 and above, where the outline
                // shadow colour setters exist.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    waterLayout.cardElevation =
                        context.resources.getDimension(R.dimen.margin_6)
                    waterLayout.outlineAmbientShadowColor =
                        ContextCompat.getColor(context, R.color.black_shadow)
                    waterLayout.outlineSpotShadowColor =
                        ContextCompat.getColor(context, R.color.black_shadow)
                }

                // Any exception from reading the configured water colour is swallowed, so the bar
                // keeps its current tint.
                try {
                    pb_water.progressTintList =
                        ColorStateList.valueOf(ConfigUtils.getWaterColor())
                } catch (ex: Exception) {
                }
                // Untracked (-1) or empty (0) values still show a minimal progress sliver
                pb_water.progress = if (waterProgress == -1.0 || waterProgress == 0.0) 1 else waterProgress.roundToInt()
                setSafeOnClickListener {
                    onCellClick(item)
                }
            }
        }

        /**
         * Returns the average text with the number in bold and the rest shown at half size.
         */
        private fun getWaterAvg(itemView: View, item: StatsWaterCell): SpannableString {
            var completedWater =
                ProgressUtils.checkZeroProgress(localUnit(item.completedWater, "water").format())
            // The text is reformatted as an Int only when it is exactly an integer. "8" parses and
            // prints back as "8". "8.5" and "08" fail the comparison and are kept as they are.
            if (completedWater.toIntOrNull().toString() == completedWater)
                completedWater =
                    completedWater.toIntOrNull()?.format() ?: completedWater.toString()

            // A goal of 0 uses the no-goal string, so no divisor or goal amount appears in the
            // text.
            val avg = if (item.waterGoal == 0) {
                itemView.context.getString(
                    R.string.water_avg_no_goal,
                    completedWater,
                    localUnit("water")
                )
            } else {
                itemView.context.getString(
                    R.string.water_avg,
                    completedWater,
                    localUnit(
                        item.waterGoal,
                        "water"
                    ).format(),
                    localUnit("water")
                )
            } as CharSequence
            val spannableString: SpannableString = SpannableString(avg)
            // When the text has a "/", bold covers everything before the first "/" and half size
            // runs from the "/" to the end. Otherwise the split is at the first space. With
            // neither character, the text stays plain.
            if (avg.contains("/")) {
                spannableString.setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    avg.indexOf("/"),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    RelativeSizeSpan(0.5f),
                    avg.indexOf("/"),
                    spannableString.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            } else if (avg.contains(" ")) {
                spannableString.setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    avg.indexOf(" "),
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )
                spannableString.setSpan(
                    RelativeSizeSpan(0.5f),
                    avg.indexOf(" "),
                    spannableString.length,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }
            return spannableString
        }

        /**
         * Returns the compliance number for bind's logic together with its styled display text.
         */
        private fun getCompliance(
            itemView: View,
            item: StatsWaterCell
        ): Pair<Double, SpannableString> {
            // With completedWater 1500 and waterGoal 2000, the raw value is 75.0. With waterGoal
            // 0, it is the -1.0 sentinel. Either value then passes through checkMaxCompliance.
            val complianceValue =
                ProgressUtils.checkMaxCompliance(if (item.waterGoal > 0) (item.completedWater / item.waterGoal.toDouble()) * 100 else -1.0)
            // The -1.0 sentinel shows the dash string instead of a percentage.
            val completedCompliance = SpannableString(
                if (complianceValue == -1.0) {
                    itemView.context.getString(R.string.summary_dash)
                } else {
                    itemView.context.getString(
                        R.string.percentage,
                        ProgressUtils.checkZeroProgress(complianceValue)
                    )
                }
            )
            // Bold runs up to the "%" sign, or over the whole text in the dash case where there is
            // no "%".
            completedCompliance.setSpan(
                StyleSpan(Typeface.BOLD), 0,
                if (completedCompliance.indexOf("%") == -1) completedCompliance.length else completedCompliance.indexOf(
                    "%"
                ), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            if (completedCompliance.contains("%")) {

                // From the "%" sign onward, the text is drawn at half size.
                completedCompliance.setSpan(
                    RelativeSizeSpan(0.5f),
                    completedCompliance.indexOf("%"),
                    completedCompliance.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // The numeric value is returned unformatted, so bind can test it for -1.0 or 0 and
            // round it for the bar.
            return Pair(complianceValue, completedCompliance)
        }
    }
}
