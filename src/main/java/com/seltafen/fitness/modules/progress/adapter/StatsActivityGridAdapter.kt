/*
 * Binds a list of StatsActivityModel rows into cards in a RecyclerView grid, each card showing a
 * title, a completed value with a smaller goal suffix, a label, a percent status chip and a
 * progress bar. onBindViewHolder hands each item to the view holder's bindView, which picks one of
 * five private formatters by the item's ActivityViewType. Each formatter returns the value text
 * and a daily-average label as a Pair. bindView then derives the percent of goal from completed
 * and total, and that percent drives both the status chip and the progress bar. All rows share the
 * one Cell and click callback given to the constructor, and a tap reports that Cell together with
 * the row's type.
 */
package com.seltafen.fitness.modules.progress.adapter

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.progress.ProgressUtils
import com.seltafen.fitness.modules.progress.cell.StatsActivityModel
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.extension.stringifyToThousands
import com.seltafen.fitness.support.extension.toCommaReadableValue
import com.seltafen.fitness.support.extension.toDecimalOrIntString
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.data.ActivityViewType
import com.seltafen.fitness.ui.data.HomeViewType
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.util.ConfigUtils
import java.math.RoundingMode
import kotlin.math.roundToInt

/**
 * itemList is only read by position and never changed in this adapter, so it makes no notify
 * calls; cell is the same object passed to onCellClick for every row, and only the
 * ActivityViewType differs between taps.
 */
class StatsActivityGridAdapter(
    private val itemList: List<StatsActivityModel>,
    private val cell: Cell, private val onCellClick: (Cell, ActivityViewType) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * viewType is not read: every position inflates cell_stats_activity_grid into a
     * StatsActivityViewHolder, with attachToRoot false because RecyclerView adds the view itself.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_stats_activity_grid, parent, false)
        return StatsActivityViewHolder(view)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * The cast holds only as long as onCreateViewHolder keeps returning StatsActivityViewHolder
     * for every view type.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as StatsActivityViewHolder).bindView(itemList[position])
    }

    /**
     * Declared inner so bindView can reach the adapter's cell and onCellClick when it sets the tap
     * handler.
     */
    inner class StatsActivityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Fills every view of the card from one model; because holders are recycled, each step
         * sets or hides its view explicitly and the click listener is reset at the end, while
         * views that no branch touches keep whatever an earlier bind left.
         */
        fun bindView(item: StatsActivityModel) {
            itemView.findViewById<AppCompatTextView>(R.id.tv_title).text =
                item.type?.displayString ?: ""

            // Each known type delegates to a formatter that returns (value text, label text); a
            // null type gets plain strings, and any other ActivityViewType falls into the empty
            // else branch, so tv_activity_value and tv_activity_from keep their previous text.
            when (item.type) {
                null -> {
                    // Double.toString keeps the fraction, so a completed value of 12 reaches
                    // checkZeroProgress as "12.0", unlike the typed branches, which convert with
                    // toInt first.
                    itemView.findViewById<AppCompatTextView>(R.id.tv_activity_value).text =
                        ProgressUtils.checkZeroProgress(
                            item.completed.toString()
                        )
                    // The second format argument is empty, so the daily-average text carries the
                    // goal with no unit; total likewise prints as a Double, such as "8000.0".
                    itemView.findViewById<AppCompatTextView>(R.id.tv_activity_from).text =
                        itemView.context.getString(
                            R.string.activity_daily_average,
                            item.total.toString(), ""
                        )
                }
                // The five typed branches share one shape: run the formatter, toggle
                // tv_activity_from on whether the label is non-null, then set the value and the
                // label.
                ActivityViewType.STEPS -> {
                    val progressPair = getStepsInfo(itemView, item)
                    Visibility(progressPair.second != null, itemView.findViewById<AppCompatTextView>(R.id.tv_activity_from))
                    itemView.findViewById<AppCompatTextView>(R.id.tv_activity_value).text =
                        progressPair.first
                    itemView.findViewById<AppCompatTextView>(R.id.tv_activity_from).text =
                        progressPair.second
                }
                ActivityViewType.FLIGHTS_CLIMBED -> {
                    val progressPair = getFlightsInfo(itemView, item)
                    Visibility(progressPair.second != null, itemView.findViewById<AppCompatTextView>(R.id.tv_activity_from))
                    itemView.findViewById<AppCompatTextView>(R.id.tv_activity_value).text =
                        progressPair.first
                    itemView.findViewById<AppCompatTextView>(R.id.tv_activity_from).text =
                        progressPair.second
                }
                ActivityViewType.MOVE_MINUTES -> {
                    val progressPair = getMoveMinutesInfo(itemView, item)
                    Visibility(progressPair.second != null, itemView.findViewById<AppCompatTextView>(R.id.tv_activity_from))
                    itemView.findViewById<AppCompatTextView>(R.id.tv_activity_value).text =
                        progressPair.first
                    itemView.findViewById<AppCompatTextView>(R.id.tv_activity_from).text =
                        progressPair.second
                }
                ActivityViewType.DISTANCE_TRAVELLED -> {
                    val progressPair = getDistanceInfo(itemView, item)
                    Visibility(progressPair.second != null, itemView.findViewById<AppCompatTextView>(R.id.tv_activity_from))
                    itemView.findViewById<AppCompatTextView>(R.id.tv_activity_value).text =
                        progressPair.first
                    itemView.findViewById<AppCompatTextView>(R.id.tv_activity_from).text =
                        progressPair.second
                }
                ActivityViewType.ENERGY_BURNED -> {
                    val progressPair = getEnergyInfo(itemView, item)
                    Visibility(progressPair.second != null, itemView.findViewById<AppCompatTextView>(R.id.tv_activity_from))
                    itemView.findViewById<AppCompatTextView>(R.id.tv_activity_value).text =
                        progressPair.first
                    itemView.findViewById<AppCompatTextView>(R.id.tv_activity_from).text =
                        progressPair.second
                }
                else -> {

                }
            }

            // Share of the goal reached in percent, -1 when no goal is set
            val progress = ProgressUtils.checkMaxCompliance(
                if (item.total > 0.0) item.completed / item.total * 100 else -1.0
            )

            // A result at or below zero, such as the -1 used when total is not positive, hides the
            // status chip.
            if (progress <= 0.0) {
                Visibility(false, itemView.findViewById<AppCompatTextView>(R.id.tv_status))
            } else {
                // The color lookup uses the rounded percent, so 64.6 becomes 65; a null result
                // means this percent gets no chip, which the else branch below handles.
                val textColor = ProgressUtils.getStatsStatusTextColor(
                    progress.roundToInt(),
                    HomeViewType.ACTIVITY
                )
                if (textColor != null) {
                    Visibility(true, itemView.findViewById<AppCompatTextView>(R.id.tv_status))
                    // Spaces are stripped from the formatted percentage, so a resource that
                    // renders "65 %" ends up as "65%".
                    itemView.findViewById<AppCompatTextView>(R.id.tv_status).text =
                        itemView.context.getString(R.string.percentage, progress.roundToInt().toString()).replace(" ","")
                    // textColor.second gets a '#' prefix, so it must be hex digits that
                    // Color.parseColor accepts (RRGGBB or AARRGGBB); anything else, including
                    // null, which concatenates to "#null", makes parseColor throw
                    // IllegalArgumentException.
                    itemView.findViewById<AppCompatTextView>(R.id.tv_status).setTextColor(
                        Color.parseColor(
                            "#" + textColor.second
                        )
                    )
                    // The background is built from the same rounded percent and hex string, and an
                    // empty string is passed when second is null.
                    itemView.findViewById<AppCompatTextView>(R.id.tv_status).setBackgroundDrawable(
                        ProgressUtils.getStatsStatusBackground(
                            progress.roundToInt(),
                            textColor.second ?: ""
                        )
                    )
                } else {
                    Visibility(false, itemView.findViewById<AppCompatTextView>(R.id.tv_status))
                }
            }

            // outlineAmbientShadowColor and outlineSpotShadowColor exist only from API 28, so
            // older devices keep the card's existing elevation and shadow.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                itemView.findViewById<CardView>(R.id.layout_card)
                    .cardElevation = itemView.resources.getDimension(R.dimen.margin_6)
                itemView.findViewById<CardView>(R.id.layout_card)
                    .outlineAmbientShadowColor =
                    ContextCompat.getColor(itemView.context, R.color.black_shadow)
                itemView.findViewById<CardView>(R.id.layout_card)
                    .outlineSpotShadowColor =
                    ContextCompat.getColor(itemView.context, R.color.black_shadow)
            }

            // The configured color is wrapped as a single-color ColorStateList, so the bar uses it
            // in every state.
            try {
                itemView.findViewById<ProgressBar>(R.id.activityProgress).progressTintList =
                    ColorStateList.valueOf(
                        ConfigUtils.getGoogleFitColor()

                    )
            } catch (e: Exception) {
                // Keep the default tint when the configured color is unavailable
            }
            // The bar shows only when a positive goal exists, which is the same condition that
            // avoids the -1 progress value.
            Visibility(item.total > 0.0, itemView.findViewById<ProgressBar>(R.id.activityProgress))
            // Zero or -1 progress draws a fixed value of 3 rather than 0; otherwise the rounded
            // percent is used, so 72.5 becomes 73.
            itemView.findViewById<ProgressBar>(R.id.activityProgress).progress =
                if (progress == -1.0 || progress == 0.0) 3 else progress.roundToInt()

            // The listener is cleared first because the holder may be reused from a row that had a
            // type; rows with a null type then stay without a listener.
            itemView.setOnClickListener(null)
            // type is captured on each bind, so a tap reports this row's type together with the
            // adapter-wide cell.
            item.type?.let { type ->
                itemView.setSafeOnClickListener { onCellClick(cell, type) }
            }
        }

        /**
         * The completed calories are truncated with toInt (1499.7 becomes 1499) and followed by a
         * small grey suffix; the label is daily_avg in both branches.
         */
        private fun getEnergyInfo(
            itemView: View,
            item: StatsActivityModel
        ): Pair<CharSequence, String> {
            // Exact comparison with 0.0: with no goal the suffix is just the cals unit after a
            // space, and with a goal it is the formatted activity_daily_average text holding the
            // rounded goal and the unit.
            if (item.total == 0.0) {
                val text = SpannableString(
                    itemView.context.getString(
                        R.string.cals
                    )
                )
                // Every formatter repeats this span order: shrink to 45% of the TextView size,
                // apply the montserratmedium face if the font loads (getFont can return null),
                // force the normal style, then tint fb_text_dark_grey. The spans cover only the
                // suffix, so the completed number keeps the TextView's own size and style.
                text.setSpan(
                    RelativeSizeSpan(0.45f),
                    0,
                    text.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                val font =
                    ResourcesCompat.getFont(itemView.context, R.font.montserratmedium)
                font?.let {
                    text.setSpan(
                        CustomTypefaceSpan(
                            "",
                            font
                        ), 0, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
                text.setSpan(StyleSpan(Typeface.NORMAL), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                text.setSpan(
                    ForegroundColorSpan(
                        itemView.context.resources.getColor(
                            R.color.fb_text_dark_grey
                        )
                    ), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // TextUtils.concat keeps the spans of the SpannableString, so only the unit part
                // is shrunk and grey in the final text.
                return Pair(
                    TextUtils.concat(
                        ProgressUtils.checkZeroProgress(
                            item.completed.toInt().toCommaReadableValue()
                        ),
                        " ",
                        text
                    ), itemView.context.getString(
                        R.string.daily_avg
                    )
                )
            } else {
                // The goal uses roundToInt while the completed value uses toInt, so a total of
                // 2000.5 shows as 2001 but a completed value of 2000.5 shows as 2000. No space is
                // inserted before this suffix, so any gap has to come from the string resource.
                val text = SpannableString(
                    itemView.context.getString(
                        R.string.activity_daily_average,
                        item.total.roundToInt().stringifyToThousands(),
                        itemView.context.getString(
                            R.string.cals
                        )
                    )
                )
                text.setSpan(
                    RelativeSizeSpan(0.45f),
                    0,
                    text.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                val font =
                    ResourcesCompat.getFont(itemView.context, R.font.montserratmedium)
                font?.let {
                    text.setSpan(
                        CustomTypefaceSpan(
                            "",
                            font
                        ), 0, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
                text.setSpan(StyleSpan(Typeface.NORMAL), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                text.setSpan(
                    ForegroundColorSpan(
                        itemView.context.resources.getColor(
                            R.color.fb_text_dark_grey
                        )
                    ), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                return Pair(
                    TextUtils.concat(
                        ProgressUtils.checkZeroProgress(
                            item.completed.toInt().toCommaReadableValue()
                        ),
                        text
                    ), itemView.context.getString(
                        R.string.daily_avg
                    )
                )
            }
        }

        /**
         * Move minutes have no unit; with a goal, both numbers are truncated, so 42.8 completed
         * and 60.9 total give "42" followed by a shrunken " / 60".
         */
        private fun getMoveMinutesInfo(
            itemView: View,
            item: StatsActivityModel
        ): Pair<CharSequence, String> {
            // Without a goal the value is returned as a plain String with no spans.
            if (item.total == 0.0) {
                return Pair(
                    ProgressUtils.checkZeroProgress(
                        item.completed.toInt()
                            .toString()
                    ),
                    itemView.context.getString(
                        R.string.daily_avg
                    )
                )
            } else {
                // The leading space and slash belong to the shrunken span, so the separator is
                // drawn small and grey along with the goal.
                val text = SpannableString(" / ${item.total.toInt()}")
                text.setSpan(
                    RelativeSizeSpan(0.45f),
                    0,
                    text.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                val font =
                    ResourcesCompat.getFont(itemView.context, R.font.montserratmedium)
                font?.let {
                    text.setSpan(
                        CustomTypefaceSpan(
                            "",
                            font
                        ), 0, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
                text.setSpan(StyleSpan(Typeface.NORMAL), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                text.setSpan(
                    ForegroundColorSpan(
                        itemView.context.resources.getColor(
                            R.color.fb_text_dark_grey
                        )
                    ), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                return Pair(
                    TextUtils.concat(
                        ProgressUtils.checkZeroProgress(
                            item.completed.toInt().toString()
                        ), text
                    ), itemView.context.getString(
                        R.string.daily_avg
                    )
                )
            }
        }

        /**
         * Both numbers pass through localUnit with the "distance" key; the completed value is
         * formatted with HALF_UP rounding, the goal uses toDecimalOrIntString, and the unit label
         * also comes from localUnit("distance").
         */
        private fun getDistanceInfo(
            itemView: View,
            item: StatsActivityModel
        ): Pair<CharSequence, String> {

            if (item.total == 0.0) {
                // Without a goal the suffix is only the distance unit, joined to the number by a
                // plain space.
                val text = SpannableString(localUnit("distance"))
                text.setSpan(
                    RelativeSizeSpan(0.45f),
                    0,
                    text.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                val font =
                    ResourcesCompat.getFont(itemView.context, R.font.montserratmedium)
                font?.let {
                    text.setSpan(
                        CustomTypefaceSpan(
                            "",
                            font
                        ), 0, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
                text.setSpan(StyleSpan(Typeface.NORMAL), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                text.setSpan(
                    ForegroundColorSpan(
                        itemView.context.resources.getColor(
                            R.color.fb_text_dark_grey
                        )
                    ), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                return Pair(
                    TextUtils.concat(
                        ProgressUtils.checkZeroProgress(
                            localUnit(item.completed, "distance").format(
                                1,
                                RoundingMode.HALF_UP
                            )
                        ), " ", text
                    ),
                    itemView.context.getString(R.string.daily_avg)
                )
            } else {
                // With a goal the unit sits inside activity_daily_average next to the goal, and no
                // extra space is added before this suffix.
                val text = SpannableString(
                    itemView.context.getString(
                        R.string.activity_daily_average,
                        localUnit(
                            item.total, "distance"
                        ).toDecimalOrIntString(), localUnit("distance")
                    )
                )
                text.setSpan(
                    RelativeSizeSpan(0.45f),
                    0,
                    text.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                val font =
                    ResourcesCompat.getFont(itemView.context, R.font.montserratmedium)
                font?.let {
                    text.setSpan(
                        CustomTypefaceSpan(
                            "",
                            font
                        ), 0, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
                text.setSpan(StyleSpan(Typeface.NORMAL), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                text.setSpan(
                    ForegroundColorSpan(
                        itemView.context.resources.getColor(
                            R.color.fb_text_dark_grey
                        )
                    ), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                return Pair(
                    TextUtils.concat(
                        ProgressUtils.checkZeroProgress(
                            localUnit(item.completed, "distance").format(
                                1,
                                RoundingMode.HALF_UP
                            )
                        ), text
                    ), itemView.context.getString(
                        R.string.daily_avg
                    )
                )
            }

        }

        /**
         * The output has the same shape as getMoveMinutesInfo: a bare truncated count without a
         * goal, or the count plus a shrunken " / goal" with one.
         */
        private fun getFlightsInfo(
            itemView: View,
            item: StatsActivityModel
        ): Pair<CharSequence, String> {

            if (item.total == 0.0) {
                return Pair(
                    ProgressUtils.checkZeroProgress(
                        item.completed.toInt()
                            .toString()
                    ),
                    itemView.context.getString(
                        R.string.daily_avg
                    )
                )
            } else {
                val text = SpannableString(" / ${item.total.toInt()}")
                text.setSpan(
                    RelativeSizeSpan(0.45f),
                    0,
                    text.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                val font =
                    ResourcesCompat.getFont(itemView.context, R.font.montserratmedium)
                font?.let {
                    text.setSpan(
                        CustomTypefaceSpan(
                            "",
                            font
                        ), 0, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
                text.setSpan(StyleSpan(Typeface.NORMAL), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                text.setSpan(
                    ForegroundColorSpan(
                        itemView.context.resources.getColor(
                            R.color.fb_text_dark_grey
                        )
                    ), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                return Pair(
                    TextUtils.concat(
                        ProgressUtils.checkZeroProgress(
                            item.completed.toInt().toString()
                        ), text
                    ), itemView.context.getString(
                        R.string.daily_avg
                    )
                )
            }
        }

        /**
         * The completed count is formatted with toCommaReadableValue and the rounded goal with
         * stringifyToThousands, so the two numbers go through different helpers.
         */
        private fun getStepsInfo(
            itemView: View,
            item: StatsActivityModel
        ):  Pair<CharSequence, String> {
            if (item.total == 0.0) {
                return Pair(
                    ProgressUtils.checkZeroProgress(
                        item.completed.toInt()
                            .toCommaReadableValue()
                    ),
                    itemView.context.getString(
                        R.string.daily_avg
                    )
                )
            } else {
                // The unit argument is empty, as in the null-type branch of bindView, so the
                // suffix holds the goal with no unit word.
                val text = SpannableString(
                    itemView.context.getString(
                        R.string.activity_daily_average,
                        item.total.roundToInt().stringifyToThousands(), ""
                    )
                )
                text.setSpan(
                    RelativeSizeSpan(0.45f),
                    0,
                    text.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                val font =
                    ResourcesCompat.getFont(itemView.context, R.font.montserratmedium)
                font?.let {
                    text.setSpan(
                        CustomTypefaceSpan(
                            "",
                            font
                        ), 0, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
                text.setSpan(StyleSpan(Typeface.NORMAL), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                text.setSpan(
                    ForegroundColorSpan(
                        itemView.context.resources.getColor(
                            R.color.fb_text_dark_grey
                        )
                    ), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // Unlike the no-goal branch, which returns a plain string, this value carries the
                // shrunken grey goal suffix after the completed count.
                return Pair(
                    TextUtils.concat(
                        ProgressUtils.checkZeroProgress(
                            item.completed.toInt()
                                .toCommaReadableValue()
                        ),
                        text
                    ),
                    itemView.context.getString(
                        R.string.daily_avg
                    )
                )

            }

            }

    }
}
