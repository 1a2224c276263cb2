/*
 * Binds the header of a cardio section: a name, a description and a progress bar. When progress is
 * zero, the bar gets a gradient drawable at a fixed default width. Otherwise its width is a share
 * of the screen width minus margins, and the progress is capped at 100.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.workout.cell.workoutDetail.CardioHeaderCell
import com.seltafen.fitness.support.extension.getDrawableFromRes
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class CardioHeaderDelegate :
    AbsListItemAdapterDelegate<CardioHeaderCell, Cell, CardioHeaderDelegate.CardioHeaderViewHolder>() {
    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        return item is CardioHeaderCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardioHeaderViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return CardioHeaderViewHolder(
            inflater.inflate(
                R.layout.cardio_detail_header,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(
        item: CardioHeaderCell,
        holder: CardioHeaderViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    class CardioHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(cardioHeaderCell: CardioHeaderCell) {
            itemView.findViewById<AppCompatTextView>(R.id.tvExerciseType).text =
                cardioHeaderCell.name
            itemView.findViewById<AppCompatTextView>(R.id.tvHeaderDescriptionText).text =
                cardioHeaderCell.desc
            // The check reads the text after it has been set, so a null or an empty description
            // both count as empty. INVISIBLE keeps the line's height in the layout.
            if (itemView.findViewById<AppCompatTextView>(R.id.tvHeaderDescriptionText).text.isEmpty())
                itemView.findViewById<AppCompatTextView>(R.id.tvHeaderDescriptionText).visibility =
                    View.INVISIBLE
            else
                itemView.findViewById<AppCompatTextView>(R.id.tvHeaderDescriptionText).visibility =
                    View.VISIBLE
            // Only an exact 0.0 takes this path. Any other value, including a very small one, goes
            // through the proportional width below.
            if (cardioHeaderCell.progress == 0.0) {
                itemView.findViewById<View>(R.id.vWorkoutProgressBar).background =
                    ContextCompat.getDrawable(
                        itemView.context,
                        R.drawable.rounded_button_with_gradient
                    )
                itemView.findViewById<View>(R.id.vWorkoutProgressBar).layoutParams.width =
                    this@CardioHeaderViewHolder.itemView.resources.getDimensionPixelSize(R.dimen.workout_detail_progress_bar_default_size)
            } else {
                itemView.findViewById<View>(R.id.vWorkoutProgressBar).background =
                    itemView.context.getDrawableFromRes(R.drawable.workout_progress_shape)
                // The width comes from the display width rather than the view's measured width, so
                // it is already known before the first layout pass.
                val totalWidth = (itemView.getWidthWithoutMargin())
                // Values above 100 are capped at 100. For example, on a 1080px screen with a 16px
                // margin the total is 1048. A progress of 50 then gives 524px, and a progress of
                // 150 gives the full 1048px.
                val progress = if (cardioHeaderCell.progress > 100.0) 100.0
                else cardioHeaderCell.progress
                itemView.findViewById<View>(R.id.vWorkoutProgressBar).layoutParams.width =
                    (totalWidth * progress / 100.0).toInt()
            }

        }

        /**
         * Subtracts the margin twice, once for each side of the screen.
         */
        private fun View.getWidthWithoutMargin(): Float {
            val displayMetrics = resources.displayMetrics
            val margin = resources.getDimension(R.dimen.workout_detail_default_margin)
            return displayMetrics.widthPixels.toFloat() - 2 * margin
        }
    }
}
