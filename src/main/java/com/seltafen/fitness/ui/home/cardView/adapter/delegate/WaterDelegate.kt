/*
 * Binds a water card in the home list. For each WaterCell it fills the title, the progress amount,
 * a goal text and a percentage bar, then styles the card and sends taps to onCellClick.
 * onBindViewHolder stores the holder in a field first, because setWaterGoalCompletionProgress
 * reads the views through that field, so it must only run inside a bind. The cell's waterRequired
 * flag decides whether the goal text and bar appear; without it, a "defaultWater" entry in the
 * current user's defaults decides.
 */
package com.seltafen.fitness.ui.home.cardView.adapter.delegate

import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.cell.homeActivity.WaterCell
import com.seltafen.fitness.support.extension.dipToPixels
import com.seltafen.fitness.support.extension.addSeparator
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.util.ConfigUtils
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.water_delegate.view.*
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

class WaterDelegate(private val onCellClick: (Cell) -> Unit) :
    AbsListItemAdapterDelegate<WaterCell, Cell, WaterDelagteViewHolder>() {
    /**
     * Holds the last holder bound and is overwritten on each bind. It is lateinit, so reading it
     * before the first onBindViewHolder throws UninitializedPropertyAccessException.
     */
    private lateinit var viewHolder: WaterDelagteViewHolder

    override fun onCreateViewHolder(parent: ViewGroup): WaterDelagteViewHolder {
        return WaterDelagteViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.water_delegate, parent, false),
            onCellClick
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is WaterCell
    }

    override fun onBindViewHolder(
        item: WaterCell,
        holder: WaterDelagteViewHolder,
        payloads: MutableList<Any>
    ) {
        viewHolder = holder
        with(holder.itemView) {
            tv_water.text = item.modelResponse.title
            // Progress amount passed through localUnit("water"), or 0.0 when waterProgressQuantity
            // is null. It is both the value shown and the numerator of the bar.
            val maxWater =
                item.modelResponse.waterProgressQuantity?.let { it.localUnit("water") } ?: 0.0
            val consumedWater =
                maxWater.format(1).localeDouble().addSeparator()
            tv_water_progress.text = "${
                consumedWater
            }"
            // Goal amount, 0.0 when totalWaterQuantity is null. The let makes it nullable, hence
            // the ?: 0.0 wherever it is used.
            val waterCompletion = if (item.modelResponse.totalWaterQuantity != null) {
                item.modelResponse.totalWaterQuantity?.let {
                    it.localUnit("water")
                }
            } else {
                0.0
            }
            // A required goal shows "amount / unit" and the bar. Otherwise, with no "defaultWater"
            // user default only the unit label shows and the bar is hidden; with one, it shows the
            // same text and bar as the required case.
            if (item.modelResponse.waterRequired) {
                tv_water_goal.text = context.getString(
                    com.seltafen.fitness.ui.R.string.water_slash,
                    (waterCompletion ?: 0.0).format(1),
                    "water".localUnit()
                )

                // The progress amount goes first as the numerator, and the goal second as the
                // denominator of the percentage.
                setWaterGoalCompletionProgress(maxWater, waterCompletion ?: 0.0)
            } else {

                if (UserRepository.currentUser?.user?.defaults?.get("defaultWater") == null) {

                    tv_water_goal.text =
                        "water".localUnit().toString()
                    Visibility(false, pb_goal_completion)
                } else {
                    tv_water_goal.text = context.getString(
                        com.seltafen.fitness.ui.R.string.water_slash,
                        (waterCompletion ?: 0.0).format(1),
                        "water".localUnit()
                    )
                    setWaterGoalCompletionProgress(maxWater, waterCompletion ?: 0.0)
                }
            }
            // A new WaterCell with the same model and width is passed on tap, not the bound item
            // itself.
            cv_water.setOnClickListener {
                onCellClick.invoke(WaterCell(item.modelResponse, item.width))
            }

            // Elevation and shadow colours are set only on API 28 and later, where the outline
            // shadow colour setters exist.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cv_water.cardElevation = resources.getDimension(R.dimen.margin_6)
                cv_water.outlineAmbientShadowColor =
                    ContextCompat.getColor(context, R.color.black_shadow)
                cv_water.outlineSpotShadowColor =
                    ContextCompat.getColor(context, R.color.black_shadow)
            }
            // Gradient from the configured water colours, running top-right to bottom-left, with
            // 12dp converted to pixels as the last argument.
            cl_water.background = ViewUtils.getGradientDrawable(
                ConfigUtils.getWaterColors(),
                GradientDrawable.Orientation.TR_BL,
                dipToPixels(context, 12f).toFloat()
            )

            // The pattern icon follows the cell flag, while the gloss overlay is always shown.
            Visibility(item.showsHomeCardPattern, iv_overlay_icon)
            Visibility(true, iv_overlay_gloss)
            iv_overlay_icon.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_water_oultine_white
                )
            )
        }
    }

    // Set goal completion progress
    private fun setWaterGoalCompletionProgress(waterConsumed: Double, maxWater: Double) {
        with(viewHolder.itemView) {
            Visibility(true, pb_goal_completion)
            try {
                // Percentage = progress / goal × 100, rounded half-up: 1.5 / 2.0 = 0.75 → 75. A
                // goal of 0.0 makes divide throw ArithmeticException, and intValueExact throws the
                // same when the result does not fit an Int.
                val completedProgress = BigDecimal(waterConsumed)
                    .divide(BigDecimal(maxWater), MathContext.DECIMAL32)
                    .scaleByPowerOfTen(2)
                    .setScale(0, RoundingMode.HALF_UP)
                pb_goal_completion.progress = completedProgress.intValueExact()
            } catch (ex: ArithmeticException) {
                // Any arithmetic failure leaves an empty bar instead of failing the bind.
                pb_goal_completion.progress = 0
            }
        }
    }
}
