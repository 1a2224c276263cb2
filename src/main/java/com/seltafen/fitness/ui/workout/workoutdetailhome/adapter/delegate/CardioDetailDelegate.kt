/*
 * Binds a cardio detail row that shows a time value, an optional heart rate and a vertical bar.
 * The view holder chooses the time format from the cell's suffix. When the unit is minutes, a
 * separate seconds field shows the leftover seconds. It then shows or hides each text view
 * depending on which values are present.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.workout.cell.workoutDetail.CardioCardDetailCell
import com.seltafen.fitness.support.extension.roundTo
import com.seltafen.fitness.support.extension.toggleVisibility
import com.seltafen.fitness.support.utils.getMinutes
import com.seltafen.fitness.support.utils.TimeUnits
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class CardioDetailDelegate :
    AbsListItemAdapterDelegate<CardioCardDetailCell, Cell, CardioDetailDelegate.CardioDetailViewHolder>() {
    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        // This delegate claims only CardioCardDetailCell items, and the adapter routes them to
        // this holder.
        return item is CardioCardDetailCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardioDetailViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return CardioDetailViewHolder(inflater.inflate(R.layout.cardio_card_detail, parent, false))
    }

    override fun onBindViewHolder(
        item: CardioCardDetailCell,
        holder: CardioDetailViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    class CardioDetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(cardioCardDetailCell: CardioCardDetailCell) {
            val time = cardioCardDetailCell.time
            // The seconds views are hidden first on every bind, so a recycled holder never keeps
            // seconds from an earlier row. Only the minutes branch below turns them back on.
            itemView.findViewById<AppCompatTextView>(R.id.tvTimeSec).toggleVisibility(false)
            itemView.findViewById<AppCompatTextView>(R.id.tvTimeSecSuffix).toggleVisibility(false)
            // In the minutes format, time is treated as a count of seconds. For example, a time of
            // 150 leaves 150 rem 60 = 30, so 30 appears in the seconds field next to the minutes
            // value.
            if (cardioCardDetailCell.timeSuffix == TimeUnits.MIN.value) {
                itemView.findViewById<AppCompatTextView>(R.id.time).text =
                    getMinutes(time).roundTo(2).toString()
                // Show the leftover seconds only when the time is not a whole number of minutes
                if (cardioCardDetailCell.time?.rem(60)?.let { it != 0 } == true) {
                    // The seconds views are filled only when the timeSuffix view is found. The
                    // block itself works on tvTimeSec and tvTimeSecSuffix, not on that receiver.
                    itemView.findViewById<AppCompatTextView>(R.id.timeSuffix)?.run {
                        itemView.findViewById<AppCompatTextView>(R.id.tvTimeSec).text =
                            time?.rem(60)?.roundTo(2).toString()
                        itemView.findViewById<AppCompatTextView>(R.id.tvTimeSec).toggleVisibility(
                            true
                        )
                        itemView.findViewById<AppCompatTextView>(R.id.tvTimeSecSuffix).toggleVisibility(
                            true
                        )
                    }
                }
            } else {
                // Any other suffix shows the raw time rounded to two places. A null time turns
                // into the text "null" here, and the visibility check just below hides that view.
                itemView.findViewById<AppCompatTextView>(R.id.time).text =
                    cardioCardDetailCell.time?.roundTo(2).toString()
            }

            itemView.findViewById<AppCompatTextView>(R.id.time)
                .toggleVisibility(cardioCardDetailCell.time != null)
            itemView.findViewById<AppCompatTextView>(R.id.timeSuffix)
                .toggleVisibility(cardioCardDetailCell.timeSuffix.isNullOrEmpty().not())
            // The slash goes between time and heart rate, so it appears only when both are
            // present.
            itemView.findViewById<AppCompatTextView>(R.id.slash)
                .toggleVisibility(cardioCardDetailCell.heartRate.isNullOrEmpty()
                        .not() && cardioCardDetailCell.time != null)
            itemView.findViewById<AppCompatTextView>(R.id.heartRate)
                .toggleVisibility(cardioCardDetailCell.heartRate.isNullOrEmpty().not())
            itemView.findViewById<AppCompatTextView>(R.id.heartRateSuffix)
                .toggleVisibility(cardioCardDetailCell.heartRate.isNullOrEmpty().not())


            itemView.findViewById<AppCompatTextView>(R.id.timeSuffix).text =
                cardioCardDetailCell.timeSuffix
            itemView.findViewById<AppCompatTextView>(R.id.heartRate).text =
                cardioCardDetailCell.heartRate
            itemView.findViewById<AppCompatTextView>(R.id.heartRateSuffix).text =
                cardioCardDetailCell.heartSuffix

            // INVISIBLE keeps the bar's space in the layout, so hiding it does not move the rest
            // of the row.
            if (cardioCardDetailCell.hideVerticalBar)
                itemView.findViewById<View>(R.id.vVerticalBar).visibility = View.INVISIBLE
            else itemView.findViewById<View>(R.id.vVerticalBar).visibility = View.VISIBLE

        }

    }
}
