/*
 * Shows the start button row in a workout detail list, as one adapter delegate. The list adapter
 * asks isForViewType which Cell it handles, inflates workout_detail_button for it, and then binds
 * it. The start callback is passed into each view holder, and every bind attaches it to the button
 * again.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailButtonCell
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class WorkoutDetailButtonDelegate(val onStartClick: ((WorkoutDetailButtonCell) -> Unit)) :
    AbsListItemAdapterDelegate<WorkoutDetailButtonCell, Cell, WorkoutDetailButtonDelegate.WorkoutDetailButtonDelegateViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): WorkoutDetailButtonDelegateViewHolder {
        return WorkoutDetailButtonDelegateViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.workout_detail_button, parent, false),
            onStartClick
        )
    }

    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        return item is WorkoutDetailButtonCell
    }

    override fun onBindViewHolder(
        item: WorkoutDetailButtonCell,
        holder: WorkoutDetailButtonDelegateViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind()
    }

    class WorkoutDetailButtonDelegateViewHolder(
        itemView: View,
        private val onStartClick: ((WorkoutDetailButtonCell) -> Unit)
    ) : RecyclerView.ViewHolder(itemView) {

        fun bind() {
            itemView.findViewById<Button>(R.id.workout_detail_button).setOnClickListener {
                // The callback gets a newly built WorkoutDetailButtonCell, not the bound list
                // item, because bind takes no arguments and onBindViewHolder does not pass the
                // item on.
                onStartClick.invoke(WorkoutDetailButtonCell())
            }
        }
    }

}
