/*
 * Builds the list-adapter delegate that shows one measurement as a comparison card with a left
 * value, a right value and the change between them. The returned delegate handles only
 * MeasurementCardCell items. Its bind block sets every view on each bind, and it clears the
 * variation when either side is missing, so recycled rows keep no stale text or arrow. Both values
 * pass through localUnit with the lower-cased unit type before they are shown or subtracted, so
 * the displayed numbers and their difference are in one unit.
 */
package com.seltafen.fitness.ui.checkin.adapter.delegates

import android.content.res.ColorStateList
import androidx.core.widget.TextViewCompat
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.checkin.delegate.MeasurementCardCell
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.utils.NumberFormatter
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.checkin.adapter.ComparisonMeasurementAdapter
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.util.ConfigUtils
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer
import kotlinx.android.synthetic.main.item_comparison_card.view.*
import kotlin.math.roundToInt

fun comparisonCardDelegate(
    clickListener: ComparisonMeasurementAdapter.CellClickListener,
): AdapterDelegate<List<Cell>> {
    // Selects this layout only for MeasurementCardCell entries of the Cell list; the position and
    // list arguments are ignored.
    return adapterDelegateLayoutContainer<MeasurementCardCell, Cell>(
        R.layout.item_comparison_card, { item, _, _ ->
            item is MeasurementCardCell
        }, block = {
            this.bind {
                // A missing name shows as a dash.
                itemView.tv_title.text = item.measurementValueModel.name ?: "-"

                // A null left value shows "-" instead of a converted number; the right side below
                // follows the same rule with value2.
                itemView.tv_value_left.text = if (item.measurementValueModel.value1 == null) "-"
                else NumberFormatter.formatNumber(
                    localUnit(
                        item.measurementValueModel.value1 ?: 0.0,
                        item.measurementValueModel.unitType.toString().toLowerCase()
                    )
                )

                // The unit label is blanked when its value is null, so the dash stands alone.
                itemView.tv_unit_left.text =
                    if (item.measurementValueModel.value1 == null) "" else item.measurementValueModel.unitType.unit

                itemView.tv_value_right.text = if (item.measurementValueModel.value2 == null) "-"
                else NumberFormatter.formatNumber(
                    localUnit(
                        item.measurementValueModel.value2 ?: 0.0,
                        item.measurementValueModel.unitType.toString().toLowerCase()
                    )
                )

                itemView.tv_unit_right.text =
                    if (item.measurementValueModel.value2 == null) "" else item.measurementValueModel.unitType.unit

                // The variation and its arrow appear only when both sides have a value; otherwise
                // the else branch clears them.
                if (item.measurementValueModel.value1 != null && item.measurementValueModel.value2 != null) {
                    // Right minus left, both converted first, so a rise from the first value to
                    // the second is positive.
                    val variation = localUnit(
                        (item.measurementValueModel.value2)
                            ?: 0.0, item.measurementValueModel.unitType.toString().toLowerCase()
                    ) - localUnit(
                        (item.measurementValueModel.value1 ?: 0.0),
                        item.measurementValueModel.unitType.toString().toLowerCase()
                    )
                    // Rounds to hundredths, then formats to one decimal: converted values 70.0 and
                    // 72.34 give 2.34, then 234, then 2.34, then "2.3"; a change of 0.04 becomes
                    // "0.0".
                    val variationStr = String.format(
                        "%.1f", (variation * 100).roundToInt() / 100.0
                    )

                    // String.format uses the default locale's decimal separator, so the text is
                    // read back with localeDouble; the sign checks below run on this one-decimal
                    // value, not on the raw difference.
                    val variationValue = variationStr.localeDouble()
                    // Changes that round to zero, such as 0.04, show "0" with the neutral arrow.
                    if (variationValue == 0.00) {
                        itemView.tv_variation.text = "0"
                        val drawablePadding = itemView.resources.getDrawable(
                            R.drawable.drawable_normal_arrow
                        )
                        itemView.tv_variation.setCompoundDrawablesWithIntrinsicBounds(
                            null, drawablePadding, null, null
                        )
                    }

                    // Positive values get an explicit "+ " prefix and the up arrow; negative ones
                    // keep their own minus sign and get the down arrow.
                    if (variationValue > 0.00) {
                        itemView.tv_variation.text = "+ " + variationValue.format(1)
                        val drawablePadding = itemView.resources.getDrawable(
                            com.seltafen.fitness.ui.R.drawable.drawable_up_arrow
                        )
                        itemView.tv_variation.setCompoundDrawablesWithIntrinsicBounds(
                            null, drawablePadding, null, null
                        )
                    } else if (variationValue < 0.00) {
                        itemView.tv_variation.text = variationValue.format(1)
                        val drawablePadding = itemView.resources.getDrawable(
                            com.seltafen.fitness.ui.R.drawable.drawable_down_arrow
                        )
                        itemView.tv_variation.setCompoundDrawablesWithIntrinsicBounds(
                            null, drawablePadding, null, null
                        )
                    }
                } else {
                    // Clears the text and all four compound drawables so a recycled row does not
                    // keep an earlier arrow.
                    itemView.tv_variation.text = ""
                    itemView.tv_variation.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        null,
                        null
                    )
                }

                // The first progression colour goes to the title, the variation text and, through
                // the tint list, whichever arrow was set above.
                itemView.tv_variation.setTextColor(ConfigUtils.getProgressionMeasurementColors()[0])
                itemView.tv_title.setTextColor(ConfigUtils.getProgressionMeasurementColors()[0])
                TextViewCompat.setCompoundDrawableTintList(
                    itemView.tv_variation,
                    ColorStateList.valueOf(ConfigUtils.getProgressionMeasurementColors()[0])
                )

                // Set on every bind so a recycled view reports the measurement model that is
                // currently bound.
                itemView.setOnClickListener {
                    clickListener.onCellClick(item.measurementValueModel)
                }
            }
        }
    )
}
