/*
 * Renders a separator row between exercises in the workout detail list. The delegate claims
 * WorkoutDetailExerciseSeparatorCell items and passes only the cell's notes and showVerticalLine
 * flag to the view holder. The holder then sets the note text and drives the visibility of the
 * note and of a vertical bar.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailExerciseSeparatorCell
import com.seltafen.fitness.support.extension.toggleVisibility
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class WorkoutDetailExerciseSeparatorDelegate :
    AbsListItemAdapterDelegate<WorkoutDetailExerciseSeparatorCell, Cell,
            WorkoutDetailExerciseSeparatorDelegate.WorkoutDetailExerciseSeparatorViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): WorkoutDetailExerciseSeparatorViewHolder {
        val itemView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.workout_detail_exercise_seperator, parent, false)
        return WorkoutDetailExerciseSeparatorViewHolder(itemView)
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is WorkoutDetailExerciseSeparatorCell
    }

    override fun onBindViewHolder(
        item: WorkoutDetailExerciseSeparatorCell,
        holder: WorkoutDetailExerciseSeparatorViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item.notes, item.showVerticalLine)
    }


    class WorkoutDetailExerciseSeparatorViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(notes: String?, showVerticalLine: Boolean) {
            itemView.findViewById<AppCompatTextView>(R.id.tvExerciseSeparator).text = notes
            // The flag passed is true only when notes has at least one character. Null and "" give
            // false, while a string of spaces still gives true.
            itemView.findViewById<AppCompatTextView>(R.id.tvExerciseSeparator).toggleVisibility(
                !notes.isNullOrEmpty()
            )
            // The bar follows showVerticalLine alone, whether or not notes are present.
            itemView.findViewById<View>(R.id.vVerticalBar).toggleVisibility(showVerticalLine)
        }
    }
}
