/*
 * Binds the "add more" row that appears under a list of sets. A click anywhere on the row calls
 * the listener's onAddSet, and the row ignores clicks while the cell is disabled.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.workout.ExerciseRepsAddNewCell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * onAddSet is called with no arguments, so the listener has to know by itself which exercise the
 * new set belongs to.
 */
class UserRepsAddDelegate(private val onAddSetClickListener: OnAddSetClickListener) :
    AbsListItemAdapterDelegate<ExerciseRepsAddNewCell, Cell, UserRepsAddDelegate.ExerciseRepsEditHolder>() {
    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        return item is ExerciseRepsAddNewCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): ExerciseRepsEditHolder {
        val inflate = LayoutInflater.from(parent.context)
        return ExerciseRepsEditHolder(
            inflate.inflate(
                R.layout.workout_reps_add_new,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(
        item: ExerciseRepsAddNewCell,
        holder: ExerciseRepsEditHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class ExerciseRepsEditHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(cell: ExerciseRepsAddNewCell) {
            itemView.findViewById<AppCompatTextView>(R.id.tvAdd).text =
                "+ ${itemView.context.getString(R.string.addMore)}"

            // The click listener is reattached on every bind, so it always reflects the current
            // holder.
            itemView.setOnClickListener {
                onAddSetClickListener.onAddSet()
            }
            // A disabled view does not run its click listener on touch, which blocks onAddSet. The
            // label is dimmed to show that state.
            itemView.isEnabled = !cell.stateDisabled
            itemView.findViewById<AppCompatTextView>(R.id.tvAdd).alpha =
                if (cell.stateDisabled) 0.5f else 1f

        }
    }

}
