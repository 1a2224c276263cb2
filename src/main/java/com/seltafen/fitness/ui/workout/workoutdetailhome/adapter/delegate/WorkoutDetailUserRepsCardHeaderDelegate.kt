/*
 * Renders a workout card header for the user-reps layout. Like the standard card header delegate,
 * it claims every WorkoutDetailCardHeaderCell, but it inflates a different layout and its bind has
 * no AMRAP case. The count, type tag and sets-or-rounds label come from setsCount and type alone.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardHeaderCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.ExerciseTypeWo
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import java.util.Locale

class WorkoutDetailUserRepsCardHeaderDelegate :
    AbsListItemAdapterDelegate<WorkoutDetailCardHeaderCell, Cell,
            WorkoutDetailUserRepsCardHeaderDelegate.WorkoutDetailCardHeaderViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): WorkoutDetailCardHeaderViewHolder {
        val itemView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.workout_detail_user_reps_card_header, parent, false)
        return WorkoutDetailCardHeaderViewHolder(itemView)
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is WorkoutDetailCardHeaderCell
    }

    override fun onBindViewHolder(
        item: WorkoutDetailCardHeaderCell,
        holder: WorkoutDetailCardHeaderViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }


    class WorkoutDetailCardHeaderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(workoutDetailCardHeaderCell: WorkoutDetailCardHeaderCell) {
            // setsCount is shown as digits for every type, so a timed type still shows its count
            // here rather than a duration.
            itemView.findViewById<AppCompatTextView>(R.id.tvRepsCount).text =
                "${workoutDetailCardHeaderCell.setsCount}"
            // A null type is looked up as an empty string. If the lookup or segment config gives
            // null, or showsTag is not true, the tag text is empty. Otherwise it is the "type_"
            // key text uppercased in the default locale.
            itemView.findViewById<AppCompatTextView>(R.id.tvType).text =
                if (ExerciseTypeWo.from(workoutDetailCardHeaderCell.type ?: "")?.segmentConfig()?.showsTag == true) {
                    itemView.context.keyToString("type_${workoutDetailCardHeaderCell.type}").uppercase(Locale.getDefault())
                } else {
                    ""
                }
            // The visibility of tvRepsText is never changed here. It always receives a plural
            // label chosen for setsCount, with rounds used whenever the type's config is missing
            // or isSet() is not true.
            itemView.findViewById<AppCompatTextView>(R.id.tvRepsText).text =
                if (ExerciseTypeWo.from(workoutDetailCardHeaderCell.type ?: "")?.segmentConfig()?.isSet() == true) {
                    itemView.context.resources.getQuantityText(
                        R.plurals.sets,
                        workoutDetailCardHeaderCell.setsCount
                    )
                } else {
                    itemView.context.resources.getQuantityText(
                        R.plurals.rounds,
                        workoutDetailCardHeaderCell.setsCount
                    )
                }
        }
    }
}
