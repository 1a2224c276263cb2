/*
 * Builds a list adapter delegate that draws a measurement progression card. The card shows the
 * latest value and its date, the change since the start value with the time span, a direction
 * arrow, and a progress bar toward a target. The `on` check writes the list size into the captured
 * itemCount, and adjustView reads it later to pick edge margins, so each check must run before its
 * bind. getValueSpan, getChangeInValueSpan and getProgressBarData each read only the cell's
 * measurement, and bind writes their results into the views and wires clicks to the interaction
 * listener. Every holder made by one call shares the same itemCount.
 */
package com.seltafen.fitness.modules.progress.adapter.delegate

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.progress.ProgressUtils
import com.seltafen.fitness.modules.progress.adapter.MeasurementProgressionAdapter
import com.seltafen.fitness.modules.progress.cell.ProgressionMeasurementCell
import com.seltafen.fitness.support.extension.dipToPixels
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.extension.toDecimalOrIntString
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.getDrawableWithTheme
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.util.ConfigUtils
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * isHorizontal selects the carousel layout rules in adjustView, and addMeasurementAllow sets
 * whether the add icon is visible on every bound card.
 */
fun measurementProgressionDelegate(
    isHorizontal: Boolean,
    addMeasurementAllow: Boolean,
    interactionListener: MeasurementProgressionAdapter.MeasurementInteractionListener
): AdapterDelegate<List<Cell>> {
    // Size of the list last checked for this view type, used for edge margins
    var itemCount = 0
    // The check runs on each candidate item, so itemCount holds the size of the last list checked,
    // whatever type the other cells are.
    return adapterDelegateLayoutContainer<ProgressionMeasurementCell, Cell>(R.layout.cell_home_progress_measurement,
        on = { item, items, _ ->
            itemCount = items.size
            item is ProgressionMeasurementCell
        }
    ) {
        // Both values are read once per view holder. layoutWidth keeps the inflated width, so a
        // recycled view that was widened to 85% can be set back when the list has one item.
        val screenWidth = getScreenWidth()
        val layoutWidth = itemView.layoutParams.width
        // In horizontal mode every card gets an 8dp start margin and only the last card gets an
        // 8dp end margin. In vertical mode cards get 8dp on both sides, with 8dp top only on the
        // first and 8dp bottom only on the last.
        fun adjustView(view: View) {
            if (isHorizontal) {
                (view.findViewById<CardView>(R.id.cv_measurement).layoutParams as RecyclerView.LayoutParams).setMargins(
                    dipToPixels(
                        view.context,
                        8F
                    ), 0, if (itemCount - 1 == adapterPosition) dipToPixels(
                        view.context,
                        8F
                    ) else 0, 0
                )

                // With several cards, each takes 85% of the screen so the next one peeks in; on a
                // 1080px screen that is 918px.
                if (itemCount > 1)
                    view.layoutParams.width = (screenWidth * .85).toInt()
                else
                    view.layoutParams.width = layoutWidth
                Visibility(
                    addMeasurementAllow,
                    view.findViewById(R.id.iv_action_add)
                )
            } else {
                (view.findViewById<CardView>(R.id.cv_measurement).layoutParams as RecyclerView.LayoutParams).setMargins(
                    dipToPixels(
                        view.context,
                        8F
                    ), if (adapterPosition == 0) dipToPixels(
                        view.context,
                        8F
                    ) else 0, dipToPixels(
                        view.context,
                        8F
                    ), if (adapterPosition == itemCount - 1) dipToPixels(view.context, 8F) else 0
                )
                Visibility(
                    addMeasurementAllow,
                    view.findViewById(R.id.iv_action_add)
                )
            }
            // The shadow colour setters exist only from API 28, so older devices keep the default
            // card shadow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                view.findViewById<CardView>(R.id.cv_measurement)
                    .cardElevation = view.resources.getDimension(R.dimen.margin_6)
                view.findViewById<CardView>(R.id.cv_measurement)
                    .outlineAmbientShadowColor = ContextCompat.getColor(
                    view.context,
                    R.color.black_shadow
                )
                view.findViewById<CardView>(R.id.cv_measurement)
                    .outlineSpotShadowColor =
                    ContextCompat.getColor(view.context, R.color.black_shadow)
            }
        }

        // Returns the value text and its formatted date. When neither start nor end exists it
        // returns "--" with an empty date.
        fun getValueSpan(
            holder: AdapterDelegateLayoutContainerViewHolder<ProgressionMeasurementCell>,
            cell: ProgressionMeasurementCell
        ): Pair<CharSequence, CharSequence> {

            if (cell.measurement.startValue == null && cell.measurement.endValue == null) {
                return Pair("--", "")
            }
            // Uses the end date, or the start date if there is no end, converting yyyyMMdd to "dd
            // MMM yyyy"; a null result becomes an empty date.
            val date = DateHelper.formatDate(
                "yyyyMMdd",
                "dd MMM yyyy",
                cell.measurement.endValue?.date ?: cell.measurement.startValue?.date
            ) ?: ""
            // Each value goes through localUnit for the measurement's unit type, is rounded to one
            // decimal as text, and is parsed back to a Double.
            var firstValue: Double? =
                cell.measurement.startValue?.let {
                    localUnit(
                        it.value,
                        cell.measurement.unitType
                    ).toDecimalOrIntString(1)?.toDoubleOrNull()
                }
            var secondValue: Double? =
                cell.measurement.endValue?.let {
                    localUnit(
                        it.value,
                        cell.measurement.unitType
                    ).toDecimalOrIntString(1)?.toDoubleOrNull()
                }

            // When an end value exists the card shows it in place of the start; start 80.0 and end
            // 78.5 displays 78.5.
            if (cell.measurement.endValue != null) firstValue = secondValue


            val measurementUnit = localUnit(cell.measurement.unitType)
            // " - " is used when the value is missing or fails to parse.
            var unit: CharSequence = TextUtils.concat(
                firstValue?.toDecimalOrIntString(1) ?: " - ",
                " ",
                measurementUnit
            )
            val mSpannableValueString = SpannableString(unit)
            // Both spans run from the first space to the end, so the number keeps the view's font
            // while the unit gets the medium font at half size.
            ResourcesCompat.getFont(holder.context, R.font.montserratmedium)?.let {
                mSpannableValueString.setSpan(
                    CustomTypefaceSpan(
                        "", it
                    ),
                    mSpannableValueString.indexOf(" "), mSpannableValueString.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
            mSpannableValueString.setSpan(
                RelativeSizeSpan(0.5f),
                mSpannableValueString.indexOf(" "), mSpannableValueString.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            unit = mSpannableValueString

            return Pair(unit, date)
        }

        // Returns the change text and a duration label built from the days between the end and
        // start dates. With no end value both parts are empty.
        fun getChangeInValueSpan(
            cell: ProgressionMeasurementCell,
            context: Context
        ): Pair<CharSequence, CharSequence> {
            if (cell.measurement.endValue == null) return Pair("", "")
            val daysDifference = DateHelper.getDaysDifference(
                cell.measurement.endValue?.date, cell.measurement.startValue?.date, "yyyyMMdd"
            )
            val differenceText = ProgressUtils.getProgressionDayDurationValue(daysDifference)
            val startValue: Double? =
                cell.measurement.startValue?.let {
                    localUnit(
                        it.value,
                        cell.measurement.unitType
                    ).toDecimalOrIntString(1)?.toDoubleOrNull()
                }
            val endValue: Double? =
                cell.measurement.endValue?.value?.let {
                    localUnit(it, cell.measurement.unitType).toDecimalOrIntString(1)?.toDoubleOrNull()
                }
            // A target of 0.0 is treated as no target.
            val targetDifference: Double? =
                cell.measurement.target?.let {
                    if (it != 0.0) localUnit(
                        it,
                        cell.measurement.unitType
                    ).toDecimalOrIntString(1)?.toDoubleOrNull() else null
                }

            // A missing start counts as 0. Start 80 and end 78.5 gives 1.5.
            val valueDifference = abs((endValue ?: 0.0) - (startValue ?: 0.0))
            var targetDiff: Double? = null
            // Distance from start to target, only when a start exists. Target 75 with start 80
            // gives 5, so the text reads "1.5 / 5" followed by the unit.
            if (targetDifference != null) {
                targetDiff =
                    if (cell.measurement.startValue != null) abs(targetDifference - (startValue
                        ?: 0.0)) else null
            }

            // The target part is dropped only when isPositiveChange is false. It is kept when that
            // flag is true or null.
            targetDiff =
                if (cell.measurement.isPositiveChange != false) targetDiff else null

            val measurementUnit = localUnit(cell.measurement.unitType)

            val mSpannableValueString = SpannableString(
                TextUtils.concat(
                    valueDifference.toDecimalOrIntString(1), " ",
                    if (targetDiff != null && targetDiff != 0.0) TextUtils.concat(
                        "/", " ", targetDiff.toDecimalOrIntString(1)
                    ) else "", " ", measurementUnit
                )
            )
            ResourcesCompat.getFont(context, R.font.montserratmedium)?.let {
                mSpannableValueString.setSpan(
                    CustomTypefaceSpan(
                        "", it
                    ),
                    mSpannableValueString.indexOf(" "), mSpannableValueString.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
            // Here the unit part is scaled to 0.75 rather than the 0.5 used for the main value.
            mSpannableValueString.setSpan(
                RelativeSizeSpan(0.75f),
                mSpannableValueString.indexOf(" "), mSpannableValueString.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            return Pair(
                mSpannableValueString, differenceText
            )
        }

        // Works on raw stored values, not localUnit ones. It returns null with no target, a zero
        // target, or a missing end or start. Start 80, target 75, end 78.5 gives max 5 and
        // progress 2, since 1.5 rounds up.
        fun getProgressBarData(
            cell: ProgressionMeasurementCell,
            context: Context
        ): Pair<Int, Int>? {

            var pair: Pair<Int, Int>? = null

            cell.measurement.target?.let { target ->
                if (target != 0.0) {

                    if (cell.measurement.endValue == null) return null
                    val startValue = cell.measurement.startValue ?: return null

                    val max = abs(target - startValue.value).roundToInt()
                    val progress = abs(cell.measurement.endValue!!.value - startValue.value).roundToInt()

                    // For a positive change the real ratio is used. Otherwise the ratio is used
                    // only when the end has gone past the target on the far side from the start,
                    // which leaves the bar full. Any other case gives 1 of 100.
                    pair = if (cell.measurement.isPositiveChange == true)
                        Pair(max, progress)
                    else {
                        if ((cell.measurement.endValue!!.value > target && target > startValue.value) || (cell.measurement.endValue!!.value < target && target < startValue.value))
                            Pair(max, progress)
                        else Pair(100, 1)
                    }
                }
            }
            return pair
        }

        // Bind sets every view on each call because holders are recycled, and it ignores payloads.
        bind { payloads ->
            val view = itemView
            adjustView(view)
            view.findViewById<AppCompatTextView>(R.id.tv_title).text = item.measurement.name
            val firstValueValueSpan = getValueSpan(this, item)
            val firstValue = firstValueValueSpan.first
            val date = firstValueValueSpan.second
            view.findViewById<AppCompatTextView>(R.id.tv_value).text = firstValue
            view.findViewById<AppCompatTextView>(R.id.tv_date).text = date

            val change = getChangeInValueSpan(item, view.context)
            val changeValue = change.first
            val changeDuration = change.second

            view.findViewById<AppCompatTextView>(R.id.tv_change_value).text = changeValue
            view.findViewById<AppCompatTextView>(R.id.tv_duration).text = changeDuration


            // The arrow is themed only when isPositiveChange is set. The style stays neutral
            // unless a nonzero target exists. The arrow points up only when the raw end is greater
            // than the start, with missing values taken as 0.
            item.measurement.isPositiveChange?.let {

                var styleId = R.style.Custom_View_Theme_NeutralProgression

                if (item.measurement.target.let { it != null && it != 0.0 })
                    styleId =
                        if (it) R.style.Custom_View_Theme_PositiveProgression else
                            R.style.Custom_View_Theme_NegativeProgression

                view.findViewById<AppCompatImageView>(R.id.iv_change_value).setImageDrawable(
                    if ((item.measurement.endValue?.value ?: 0.0) > (item.measurement.startValue?.value ?: 0.0))
                        view.context.getDrawableWithTheme(R.drawable.ic_up_arrow_full, styleId)
                    else
                        view.context.getDrawableWithTheme(R.drawable.ic_down_arrow_full, styleId)
                )
            } ?: kotlin.run {
                // With no direction flag, the no-progression icon shows if an end value exists;
                // otherwise resource 0 leaves the image empty.
                view.findViewById<AppCompatImageView>(R.id.iv_change_value)
                    .setImageResource(
                        if (item.measurement.endValue != null) R.drawable.ic_no_progression
                        else 0
                    )
            }

            val progress = getProgressBarData(item, view.context)

            // The bar tint comes from the second configured progression colour.
            view.findViewById<ProgressBar>(R.id.pb_measurement).progressTintList =
                ColorStateList.valueOf(ConfigUtils.getProgressionMeasurementColors()[1])

            progress?.let {
                view.findViewById<ProgressBar>(R.id.pb_measurement).max = it.first
                view.findViewById<ProgressBar>(R.id.pb_measurement).progress = it.second
            }


            // With no bar data the bar is reset to 1 of 100, which also clears values left on a
            // recycled view.
            if (progress == null) {
                view.findViewById<ProgressBar>(R.id.pb_measurement).max = 100
                view.findViewById<ProgressBar>(R.id.pb_measurement).progress = 1
            }

            // Both listeners capture the current item, so a rebind replaces them with the new
            // cell.
            view.findViewById<AppCompatImageView>(R.id.iv_action_add)
                .setSafeOnClickListener { interactionListener.onAddMeasurementClick(item) }

            view.setSafeOnClickListener {
                interactionListener.onMeasurementClick(item)
            }

        }
    }
}
