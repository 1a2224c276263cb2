/*
 * Renders a workout card header row in a RecyclerView through the AdapterDelegates library.
 * isForViewType claims every WorkoutDetailCardHeaderCell, onCreateViewHolder inflates the header
 * layout, and onBindViewHolder hands the cell to the view holder. The holder's bind sets three
 * texts from the cell's type, setsCount and duration. It treats the AMRAP type as timed and every
 * other type as counted.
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
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.getMinuteSecondNotation
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.ExerciseTypeWo
import com.seltafen.repository.data.WorkoutSetType
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import java.util.Locale

class WorkoutDetailCardHeaderDelegate :
    AbsListItemAdapterDelegate<WorkoutDetailCardHeaderCell, Cell,
            WorkoutDetailCardHeaderDelegate.WorkoutDetailCardHeaderViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): WorkoutDetailCardHeaderViewHolder {
        val itemView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.workout_detail_card_header, parent, false)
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
            // An AMRAP header shows the cell's duration through getMinuteSecondNotation instead of
            // a count. Any other type, including a null one, shows setsCount as plain digits, so
            // setsCount 4 gives "4".
            itemView.findViewById<AppCompatTextView>(R.id.tvRepsCount).text =
                if (workoutDetailCardHeaderCell.type == WorkoutSetType.AMRAP.value) {
                    getMinuteSecondNotation(workoutDetailCardHeaderCell.duration)
                } else {
                    "${workoutDetailCardHeaderCell.setsCount}"
                }
            // A null type is looked up as an empty string. If the lookup or its segment config
            // yields null, the safe calls give null, the comparison with true fails and the tag
            // stays empty. Otherwise the text comes from the key "type_" plus the type, uppercased
            // in the default locale.
            itemView.findViewById<AppCompatTextView>(R.id.tvType).text =
                if (ExerciseTypeWo.from(workoutDetailCardHeaderCell.type ?: "")?.segmentConfig()?.showsTag == true) {
                    itemView.context.keyToString("type_${workoutDetailCardHeaderCell.type}").uppercase(Locale.getDefault())
                } else {
                    ""
                }
            Visibility(
                workoutDetailCardHeaderCell.type != WorkoutSetType.AMRAP.value,
                itemView.findViewById<AppCompatTextView>(R.id.tvRepsText)
            )
            // The label is blank for AMRAP, mirroring the count above. For other types,
            // getQuantityText picks the plural form matching setsCount, so 1 and 3 can get
            // different wording. A type whose config is missing or is not a set falls to the
            // rounds plural.
            itemView.findViewById<AppCompatTextView>(R.id.tvRepsText).text =
                if (workoutDetailCardHeaderCell.type == WorkoutSetType.AMRAP.value) {
                    ""
                } else if (ExerciseTypeWo.from(workoutDetailCardHeaderCell.type ?: "")?.segmentConfig()?.isSet() == true) {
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
