/*
 * Binds an exercise title row whose spinner lets the user pick one of the cell's alternative
 * exercises. On each bind the holder installs a selection listener, fills the spinner from
 * altExercises and selects the cell's selectedAlt. It then dims and disables the row when the cell
 * is disabled. A new pick is written into the cell and reported through the constructor callback.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.workout.RepWeightExerciseTitleCell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * onAltSelected receives the same cell object, after its selectedAlt has already been updated.
 */
class RepWeightTitleDelegate(
    val onAltSelected: (exSp: RepWeightExerciseTitleCell) -> Unit,
) :
    AbsListItemAdapterDelegate<RepWeightExerciseTitleCell, Cell, RepWeightTitleDelegate.RepWeightTitleHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup): RepWeightTitleHolder {
        val inflate = LayoutInflater.from(parent.context)
        return RepWeightTitleHolder(
            inflate.inflate(
                R.layout.layout_rep_weight_title,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(
        item: RepWeightExerciseTitleCell,
        holder: RepWeightTitleHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        return item is RepWeightExerciseTitleCell
    }

    inner class RepWeightTitleHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(cell: RepWeightExerciseTitleCell) {
            // The listener is installed before setSelection. A Spinner also reports its initial
            // selection, and the index guard below keeps that echo from reaching onAltSelected.
            itemView.findViewById<Spinner>(R.id.exSpinner).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        parent: AdapterView<*>?,
                        view: View?,
                        position: Int,
                        id: Long
                    ) {
                        // Report only a change away from the currently selected alternative
                        if (position != cell.altExercises.indexOf(cell.selectedAlt)) {
                            // The cell is changed in place, so the choice stays with the bound
                            // cell object even though the callback is not given the new index.
                            cell.selectedAlt = cell.altExercises[position]
                            onAltSelected(cell)
                        }
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }
            // ArrayAdapter labels each row with the alternative's toString result.
            val exercisesAdapter =
                ArrayAdapter(itemView.context, R.layout.spinner_layout_log_edit, cell.altExercises)
            exercisesAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
            itemView.findViewById<Spinner>(R.id.exSpinner).adapter = exercisesAdapter
            itemView.findViewById<Spinner>(R.id.exSpinner)
                .setSelection(
                    cell.altExercises.indexOf(cell.selectedAlt)
                )
            // A disabled spinner ignores touches, and the half alpha marks it visibly as inactive.
            // The title is dimmed to match.
            itemView.findViewById<Spinner>(R.id.exSpinner).isEnabled =
                !cell.stateDisabled
            itemView.findViewById<Spinner>(R.id.exSpinner).alpha =
                if (cell.stateDisabled) 0.5f else 1f

            itemView.findViewById<AppCompatTextView>(R.id.tvExerciseTitle).alpha =
                if (!cell.stateDisabled) 1f else 0.5f
        }

    }
}
