/*
 * Shows the trainer's header block, with name, title and description, for TrainerHeaderCell
 * entries in a Cell list, through the AdapterDelegates library. The delegate inflates
 * cell_trainer_header, claims only header cells, and copies the three text fields on each bind,
 * with no click handling or stored state.
 */
package com.seltafen.fitness.modules.profile.view.delegate.aboutTrainerDelegate

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.profile.cell.aboutTrainerCell.TrainerHeaderCell
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class TrainerHeaderDelegate() :
    AbsListItemAdapterDelegate<TrainerHeaderCell, Cell, TrainerHeaderDelegate.TrainerHeaderItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): TrainerHeaderItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_trainer_header, parent, false)

        return TrainerHeaderItemViewHolder(view)
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is TrainerHeaderCell
    }

    /**
     * Payloads are ignored, and each bind rewrites all three fields.
     */
    override fun onBindViewHolder(
        item: TrainerHeaderCell,
        holder: TrainerHeaderItemViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    class TrainerHeaderItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("SetTextI18n")
        fun bind(item: TrainerHeaderCell) {
            // All three views are overwritten on every bind, so a recycled holder never shows text
            // from a previous trainer.
            val trainerHeader = item.trainerHeader
            itemView.findViewById<AppCompatTextView>(R.id.tvTrainerName).text = trainerHeader.name
            itemView.findViewById<AppCompatTextView>(R.id.tvTrainerTitle).text =
                trainerHeader.title
            itemView.findViewById<AppCompatTextView>(R.id.tvTrainerDesc).text =
                trainerHeader.description
        }
    }
}
