/*
 * Builds and binds the workout summary card in a RecyclerView list whose items are Cell objects,
 * through the AdapterDelegates library. The delegate claims only StatsWorkoutCell items, inflates
 * cell_stats_workout and hands each item to its view holder's bind. Bind derives a compliance
 * percentage from completed workouts against the goal and uses it in three places: the percent
 * text, the status pill and the progress bar. It then fills the duration, calorie and count texts,
 * each built as spans (bold number, smaller unit text). No state is kept between binds.
 */
package com.seltafen.fitness.modules.progress.adapter.delegate

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.progress.ProgressUtils
import com.seltafen.fitness.modules.progress.cell.StatsWorkoutCell
import com.seltafen.fitness.modules.progress.viewmodel.StatsRangeType
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.getMinuteSecond
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.data.HomeViewType
import com.seltafen.repository.util.ConfigUtils
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.cell_stats_workout.view.*
import kotlin.math.roundToInt

/**
 * The click callback is held here and reached from the inner view holder; statsRangeType is stored
 * but not read by the code below.
 */
class StatsWorkoutDelegate(
    private val onCellClick: (Cell) -> Unit, val statsRangeType: StatsRangeType
) :
    AbsListItemAdapterDelegate<StatsWorkoutCell, Cell, StatsWorkoutDelegate.StatsWorkoutViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup): StatsWorkoutViewHolder {
        val statsView = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_stats_workout, parent, false)
        return StatsWorkoutViewHolder(statsView, onCellClick)
    }

    /**
     * The adapter asks every delegate in turn, so returning true only for StatsWorkoutCell keeps
     * other Cell types for their own delegates.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is StatsWorkoutCell
    }

    /**
     * Payloads are ignored, so a partial rebind redraws the whole card.
     */
    override fun onBindViewHolder(
        item: StatsWorkoutCell,
        holderStats: StatsWorkoutViewHolder,
        payloads: MutableList<Any>
    ) {
        holderStats.bind(item)
    }

    /**
     * Being an inner class, the holder can call the delegate's onCellClick directly.
     */
    inner class StatsWorkoutViewHolder(itemView: View, private val onClick: (Cell) -> Unit) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Reads the percent once from getCompliance so the text, status pill and progress bar all
         * use the same value.
         */
        fun bind(item: StatsWorkoutCell) {

            itemView.tv_workout_complete_count.text = getWorkoutCount(item)
            //Workout
            val compliance  = getCompliance(item)
            val compliancePercent  = compliance.first
            val complianceValue =compliance.second

            itemView.tv_workout_compliance.text = complianceValue

            // A percent of -1.0 (no goal) or 0 hides the status pill together with the compliance
            // text and its label.
            if (compliancePercent <= 0) {
                Visibility(
                    false,
                    itemView.tv_status,
                    itemView.tv_workout_compliance,
                    itemView.tv_workout_compliance_label
                )
            } else {
                val complianceStatus = ProgressUtils.getStatsStatusTextColor(
                    compliancePercent.roundToInt(),
                    HomeViewType.WORKOUT
                )
                // When the status lookup returns null, visibility and text are left as they were.
                if (complianceStatus != null) {
                    Visibility(
                        true,
                        itemView.tv_status,
                        itemView.tv_workout_compliance,
                        itemView.tv_workout_compliance_label
                    )
                    itemView.tv_status.text = complianceStatus.first
                    // The colour from the status pair is prefixed with '#' before parsing, so it
                    // is expected as bare hex digits.
                    itemView.tv_status.setTextColor(Color.parseColor("#${complianceStatus.second}"))

                    itemView.tv_status.setBackgroundDrawable(ProgressUtils.getStatsStatusBackground(
                        compliancePercent.roundToInt(),
                        complianceStatus.second ?: ""
                    ))
                }
            }

            // Shadow colours on views exist from API 28, so elevation and both shadow tints are
            // set only there.
            if (Build.VERSION.SDK_INT >= 28) {
                itemView.workoutLayout.cardElevation =
                    itemView.resources.getDimension(R.dimen.margin_6)
                itemView.workoutLayout.outlineAmbientShadowColor = ContextCompat.getColor(
                    itemView.context,
                    R.color.black_shadow
                )
                itemView.workoutLayout.outlineSpotShadowColor =
                    ContextCompat.getColor(itemView.context, R.color.black_shadow)
            }

            // Any exception from reading the configured colour leaves the bar's existing tint in
            // place.
            try {
                itemView.pb_workout.progressTintList =
                    ColorStateList.valueOf(ConfigUtils.getWorkoutColor())
            } catch (e: Exception) {
                //ignore silently
            }

            // Both -1.0 and 0.0 become 1 so the bar still shows a sliver; otherwise the percent is
            // rounded, e.g. 62.6 gives 63.
            itemView.pb_workout.progress = if (compliancePercent == -1.0) 1 else {
                if (compliancePercent == 0.0) 1 else compliancePercent.roundToInt()
            }
            itemView.tv_workout_daily_avg_min.text = getDuration(item)
            itemView.tv_workout_cal_avg_value.text = getCalories(item)

            // The click hands the bound item back, not the position, so the callback gets the
            // current cell.
            itemView.setSafeOnClickListener { onCellClick(item) }
        }

        /**
         * With calories above zero the text reads "<value> cals per day"; otherwise only the value
         * is shown, followed by a space.
         */
        private fun getCalories(item: StatsWorkoutCell): SpannableString {
            val calorie = if (item.completedCalories > 0) {
                SpannableString("${ProgressUtils.checkZeroProgress(item.completedCalories.toInt().format())} ${itemView.context.getString(
                    R.string.cals)} ${itemView.context.getString(R.string.per_day)}")
            } else {
                // The trailing space gives indexOf(" ") an end point, so the bold span below
                // covers exactly the number.
                SpannableString("${ProgressUtils.checkZeroProgress(item.completedCalories.toInt().format())} ")
            }

            // Bold runs from the start to the first space and everything after it is shrunk to
            // 0.8; the flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
            if (calorie.indexOf(" ") != -1) {
                calorie.setSpan(StyleSpan(Typeface.BOLD), 0, calorie.indexOf(" "), 33)
                calorie.setSpan(
                    RelativeSizeSpan(0.8f),
                    calorie.indexOf(" "),
                    calorie.length,
                    33
                )
            }

            return calorie
        }

        private fun getDuration(item: StatsWorkoutCell): CharSequence {

            // A zero duration shows the dash resource; the added space marks where its bold span
            // ends.
            if (item.completedDuration.toInt() == 0) {
                val dash =
                    SpannableString("${itemView.context.getString(R.string.summary_dash)} ")
                if (dash.indexOf(" ") != -1) {
                    dash.setSpan(StyleSpan(Typeface.BOLD), 0, dash.indexOf(" "), 33)
                }
                return dash
            }

            // Durations from 1 to 59 show a fixed less-than-a-minute phrase instead of a number.
            if (item.completedDuration.toInt() < (60)) {
                val newResult = SpannableString(
                    "${itemView.context.getString(R.string.stats_duration_less_than_min)} " +
                            "${itemView.context.getString(R.string.per_day)}"
                )

                // Bold runs up to and including the first "1" in the phrase; if there is no "1",
                // indexOf gives -1 and the +1 makes the bold span empty and the size span cover
                // the whole text.
                newResult.setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    newResult.indexOf("1") + 1,
                    33
                )
                newResult.setSpan(
                    RelativeSizeSpan(0.8f),
                    newResult.indexOf("1") + 1,
                    newResult.length,
                    33
                )

                return newResult

            }

            // The duration is turned into colon-separated text, and the number of colons tells
            // whether an hour field leads.
            val newResult = getMinuteSecond(item.completedDuration.toInt())
            val subSequences = newResult.split(":")
            val colonCount: Int = newResult.count {
                it == ':'
            }

            var durationHour: SpannableString
            var per: SpannableString
            var minutes: SpannableString
            val finalString: CharSequence
            // Two or more colons mean hours first, e.g. "1:05:30" gives hour "1" and minute "5"
            // once toInt drops the leading zero; seconds are not shown.
            if (colonCount > 1) {
                val hour = subSequences.getOrNull(0) ?: "0"
                val minute = (subSequences.getOrNull(1)?.toIntOrNull()?.toString() ?: "0")
                    .replace("00", "0")

                val hours = SpannableString(hour)
                durationHour =
                    SpannableString(itemView.context.getString(R.string.hr_small))
                minutes = SpannableString(minute)
                var durationMinText =
                    SpannableString(itemView.context.getString(R.string.min_small))

                per = SpannableString(itemView.context.getString(R.string.per_day))

                // Minutes are shown unless they parse to zero
                val minuteValue = minute.toIntOrNull()
                // Minutes of zero are dropped, leaving e.g. "2 hrs per day"; with minutes shown,
                // the short hour label stays, as in "1 hr 5 min per day".
                val showMinutes = minuteValue == null || minuteValue > 0
                if (minuteValue != null) {
                    if (!showMinutes) {
                        durationHour = SpannableString(
                            hour.toIntOrNull()?.let {
                                // Only an hour count above 1 takes the plural label; an unparsable
                                // hour falls back to the singular.
                                if (it > 1) itemView.context.getString(R.string.hrs) else itemView.context.getString(
                                    R.string.hr
                                )
                            } ?: itemView.context.getString(R.string.hr)
                        )
                    }
                    if (minuteValue == 1) {
                        durationMinText =
                            SpannableString(itemView.context.getString(R.string.min_small))
                    }
                }
                hours.setSpan(StyleSpan(Typeface.BOLD), 0, hours.length, 33)
                durationHour.setSpan(RelativeSizeSpan(0.8f), 0, durationHour.length, 33)
                minutes.setSpan(StyleSpan(Typeface.BOLD), 0, minutes.length, 33)
                durationMinText.setSpan(RelativeSizeSpan(0.8f), 0, durationMinText.length, 33)
                per.setSpan(RelativeSizeSpan(0.8f), 0, per.length, 33)
                // Empty strings stand in for the minute parts when they are hidden, so spacing
                // stays single.
                finalString = TextUtils.concat(
                    hours, " ", durationHour, " ",
                    if (showMinutes) {
                        TextUtils.concat(minutes, " ")
                    } else {
                        ""
                    }, if (showMinutes) {
                        TextUtils.concat(durationMinText, " ")
                    } else {
                        ""
                    }, per
                )

            } else {
                // With one colon the first field is minutes, e.g. "12:30" gives "12 mins per day"
                // and "1:10" gives "1 min per day".
                val minute = subSequences.getOrNull(0) ?: "0"

                minutes =
                    SpannableString(minute.replace("00", "0"))
                val durationMinText = SpannableString(
                    "${
                        minute.toIntOrNull()?.let {
                            if (it > 1) itemView.context.getString(R.string.mins) else itemView.context.getString(
                                R.string.min
                            )
                        } ?: itemView.context.getString(R.string.min)
                    }"
                )

                per = SpannableString("${itemView.context.getString(R.string.per_day)}")

                minutes.setSpan(StyleSpan(Typeface.BOLD), 0, minutes.length, 33)
                durationMinText.setSpan(RelativeSizeSpan(0.8f), 0, durationMinText.length, 33)
                per.setSpan(RelativeSizeSpan(0.8f), 0, per.length, 33)
                finalString = TextUtils.concat(
                    minutes,
                    " ",
                    durationMinText,
                    " ",
                    per,
                )
            }

            return finalString
        }


        /**
         * With a goal above zero the text is the value_by_value resource filled with completed and
         * goal; without a goal only the completed count is shown.
         */
        private fun getWorkoutCount(item: StatsWorkoutCell): SpannableString {
            val workoutCount = SpannableString(
                if (item.workoutGoal.toInt() > 0) itemView.context.getString(
                    R.string.value_by_value,
                    ProgressUtils.checkZeroProgress(item.completedWorkout.toString()),
                    item.workoutGoal.toString()
                ) else "${
                    ProgressUtils.checkZeroProgress(item.completedWorkout.toString())
                }"
            )
            // Bold covers the text before the first '/', or all of it when the formatted string
            // has none.
            workoutCount.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                if (workoutCount.indexOf("/") == -1) workoutCount.length else workoutCount.indexOf("/"),
                33
            )

            // The '/' and the goal after it are drawn at half size.
            if (workoutCount.contains("/")) {
                workoutCount.setSpan(
                    RelativeSizeSpan(0.5f),
                    workoutCount.indexOf("/"),
                    workoutCount.length,
                    33
                )
            }
            return workoutCount
        }

        /**
         * The percent is completed divided by goal times 100, e.g. 3 of 4 gives 75.0; a goal of
         * zero or less gives -1.0, which is then passed through checkMaxCompliance like any other
         * value.
         */
        private fun getCompliance(item: StatsWorkoutCell): Pair<Double, SpannableString> {
            val compliance = if (item.workoutGoal.toInt() > 0) {
                (item.completedWorkout.toDouble() / (item.workoutGoal) * 100)
            } else -1.0


            // bind gets this returned value, not the raw ratio.
            val compliancePercent = ProgressUtils.checkMaxCompliance(compliance)

            //Compliance
            val finalValue = SpannableString(
                if (compliancePercent == -1.0) itemView.context.getString(R.string.summary_dash)
                else itemView.context.getString(
                    R.string.percentage,
                    ProgressUtils.checkZeroProgress(compliancePercent)
                )
            )


            // Bold ends at the '%' sign, and the sign with anything after it is shrunk to half
            // size, as with the workout count.
            finalValue.setSpan(
                StyleSpan(Typeface.BOLD), 0,
                if (finalValue.indexOf("%") == -1) finalValue.length else finalValue.indexOf("%"),
                33
            )

            if (finalValue.contains("%")) {
                finalValue.setSpan(
                    RelativeSizeSpan(0.5f), finalValue.indexOf("%"), finalValue.length,
                    33
                )
            }
            return Pair(compliancePercent, finalValue)
        }
    }
}
