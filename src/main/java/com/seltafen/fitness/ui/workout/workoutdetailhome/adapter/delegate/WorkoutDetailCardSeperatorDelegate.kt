/*
 * Puts vertical gaps between the workout detail cards. Each gap is a bare View with no layout
 * file, and its height comes from the dimension resource that the cell names.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardSeperatorCell
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * Empty space between the cards of the workout detail list.
 */
class WorkoutDetailCardSeperatorDelegate :
    AbsListItemAdapterDelegate<WorkoutDetailCardSeperatorCell, Cell, WorkoutDetailCardSeperatorDelegate.SeperatorViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): SeperatorViewHolder =
        SeperatorViewHolder(View(parent.context).apply {
            // The height starts at 0 and is set on bind, so one holder can be reused for gaps of
            // any size.
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
        })

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean =
        item is WorkoutDetailCardSeperatorCell

    override fun onBindViewHolder(item: WorkoutDetailCardSeperatorCell, holder: SeperatorViewHolder, payloads: MutableList<Any>) {
        // item.height is a dimension resource id. getDimensionPixelSize turns it into whole pixels
        // for the current screen density.
        holder.itemView.layoutParams.height = holder.itemView.resources.getDimensionPixelSize(item.height)
    }

    class SeperatorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
