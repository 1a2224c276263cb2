/*
 * Renders the rest footer under an exercise in a workout detail list, as an adapter delegate. It
 * inflates workout_detail_card_footer for each WorkoutDetailCardFooterCell and binds the rest
 * count, the extended rest text, a connector bar below, and a separator. It needs no callbacks, so
 * the view holder only copies the cell's fields into views.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardFooterCell
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class WorkoutDetailCardFooterDelegate :
    AbsListItemAdapterDelegate<WorkoutDetailCardFooterCell, Cell, WorkoutDetailCardFooterDelegate.WorkoutDetailCardFooterViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): WorkoutDetailCardFooterViewHolder {
        return WorkoutDetailCardFooterViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.workout_detail_card_footer, parent, false)
        )
    }

    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        return item is WorkoutDetailCardFooterCell
    }

    override fun onBindViewHolder(
        item: WorkoutDetailCardFooterCell,
        holder: WorkoutDetailCardFooterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    class WorkoutDetailCardFooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(workoutDetailCardFooterCell: WorkoutDetailCardFooterCell) {
            // rest is turned into a string first, so the number itself is shown.
            itemView.findViewById<AppCompatTextView>(R.id.tvRestCount)
                .setText(workoutDetailCardFooterCell.rest.toString())

            // INVISIBLE, not GONE, is used here, so the bar keeps its layout space and the footer
            // height stays the same whether or not the bar is drawn. Both branches set the state,
            // because recycled rows may carry the previous cell's setting.
            if (workoutDetailCardFooterCell.showBelowBar) {
                itemView.findViewById<View>(R.id.vBelowBar).visibility = View.VISIBLE
            } else {
                itemView.findViewById<View>(R.id.vBelowBar).visibility = View.INVISIBLE
            }
            // The separator's visibility follows shrinkHeight, so the same flag value is passed to
            // Visibility for this view on every bind.
            Visibility(
                workoutDetailCardFooterCell.shrinkHeight,
                itemView.findViewById<AppCompatTextView>(R.id.tvExerciseSeparator)
            )

            itemView.findViewById<AppCompatTextView>(R.id.tvRestExtended).setText(workoutDetailCardFooterCell.extendedText)

        }
    }
}
