/*
 * Turns each ExerciseInstructionCell in a mixed Cell list into a numbered instruction row. The
 * delegate claims an item only when it is an ExerciseInstructionCell, inflates
 * card_exercise_instruction_item for it and passes the cell to the holder. The holder numbers the
 * row from its adapter position and sets the text. It keeps the description's layout padding from
 * when it was created, so bind can restore that padding after an end row has zeroed it.
 */
package com.seltafen.fitness.ui.workout.exercisedetail.adapter.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.workout.cell.exerciseDetail.ExerciseInstructionCell
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class ExerciseInstructionDelegate :
    AbsListItemAdapterDelegate<ExerciseInstructionCell, Cell, ExerciseInstructionDelegate.CardAdapterViewHolder>() {
    var pos: Int = 0
    var size: Int = 0
    override fun onBindViewHolder(
        item: ExerciseInstructionCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        // Payloads are ignored, so every bind, partial or not, rewrites the number, the text, the
        // bar and the padding.
        holder.bind(item)
    }

    /**
     * The view is inflated with attachToRoot false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.card_exercise_instruction_item, parent, false)
        return CardAdapterViewHolder(view)
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        pos = position
        size = items.size
        return item is ExerciseInstructionCell
    }

    class CardAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * This is read once, when the holder is created and before any bind has changed it, so the
         * four values are the layout's own left, top, right and bottom padding that the else
         * branch puts back.
         */
        private val descPadding = itemView.findViewById<View>(R.id.instructionDescText)
            .run { intArrayOf(paddingLeft, paddingTop, paddingRight, paddingBottom) }

        fun bind(exerciseInstructionCell: ExerciseInstructionCell) {
            // The number is one-based: adapter position 0 shows 1 and position 3 shows 4.
            itemView.findViewById<AppCompatTextView>(R.id.pointNoText)
                .setText((getAdapterPosition() + 1).toString())
            itemView.findViewById<AppCompatTextView>(R.id.instructionDescText)
                .setText(exerciseInstructionCell.instruction)
            // Adapter position counts every cell in the list, so this end check lines up with
            // instructionSize only when the list holds instructions alone. The last point then
            // hides the bar and drops its padding; any other point gets both back, as a reused
            // holder may have shown the last one.
            if (getAdapterPosition() + 1 == exerciseInstructionCell.instructionSize) {
                itemView.findViewById<View>(R.id.bar).setVisibility(View.GONE)
                itemView.findViewById<AppCompatTextView>(R.id.instructionDescText)
                    .setPadding(0, 0, 0, 0)
            } else {
                itemView.findViewById<View>(R.id.bar).setVisibility(View.VISIBLE)
                itemView.findViewById<AppCompatTextView>(R.id.instructionDescText)
                    .setPadding(descPadding[0], descPadding[1], descPadding[2], descPadding[3])
            }
        }

    }
}
