/*
 * Renders the title line of a cardio card with the card header layout. isForViewType claims
 * CardioCardHeaderCell items, onCreateViewHolder inflates the layout, and onBindViewHolder passes
 * the cell to the holder's bind.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.workout.cell.workoutDetail.CardioCardHeaderCell
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * Title row of a cardio card, drawn with the workout card header layout.
 */
class CardioCardHeaderDelegate :
    AbsListItemAdapterDelegate<CardioCardHeaderCell, Cell, CardioCardHeaderDelegate.CardioCardHeaderViewHolder>() {

    /**
     * attachToRoot is false because RecyclerView adds the item view itself. parent is passed only
     * so the layout's params are resolved against it.
     */
    override fun onCreateViewHolder(parent: ViewGroup): CardioCardHeaderViewHolder =
        CardioCardHeaderViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.workout_detail_card_header, parent, false)
        )

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean =
        item is CardioCardHeaderCell

    override fun onBindViewHolder(item: CardioCardHeaderCell, holder: CardioCardHeaderViewHolder, payloads: MutableList<Any>) {
        holder.bind(item)
    }

    class CardioCardHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(cell: CardioCardHeaderCell) {
            itemView.findViewById<AppCompatTextView>(R.id.tvType).text = cell.title
            // The header layout has a reps count and a reps label. A cardio card uses neither, so
            // both are removed with GONE.
            itemView.findViewById<AppCompatTextView>(R.id.tvRepsCount).visibility = View.GONE
            itemView.findViewById<AppCompatTextView>(R.id.tvRepsText).visibility = View.GONE
        }
    }
}
