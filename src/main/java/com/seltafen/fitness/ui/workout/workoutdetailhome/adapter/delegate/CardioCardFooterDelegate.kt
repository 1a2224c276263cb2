/*
 * Renders the sub-title line of one cardio card in the workout detail RecyclerView. The adapter
 * calls isForViewType to find the delegate for a Cell, and onCreateViewHolder inflates the card
 * footer layout once per view holder. Each time the holder is reused, bind writes the cell's title
 * and bar flag into the views.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.workout.cell.workoutDetail.CardioCardFooterCell
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * Sub-title row of a cardio card (rounds, warm-up, target heart rate), drawn with the workout card
 * footer layout.
 */
class CardioCardFooterDelegate :
    AbsListItemAdapterDelegate<CardioCardFooterCell, Cell, CardioCardFooterDelegate.CardioCardFooterViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): CardioCardFooterViewHolder =
        CardioCardFooterViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.workout_detail_card_footer, parent, false)
        )

    /**
     * The match is by runtime type alone, so neither the position nor the rest of the list affects
     * the choice.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean =
        item is CardioCardFooterCell

    override fun onBindViewHolder(item: CardioCardFooterCell, holder: CardioCardFooterViewHolder, payloads: MutableList<Any>) {
        holder.bind(item)
    }

    class CardioCardFooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(cell: CardioCardFooterCell) {
            itemView.findViewById<AppCompatTextView>(R.id.tvRestCount).text = cell.title
            // INVISIBLE, not GONE, keeps the bar's space, so the row has the same height whether
            // or not the bar shows.
            itemView.findViewById<View>(R.id.vBelowBar).visibility =
                if (cell.showBelowBar) View.VISIBLE else View.INVISIBLE
            // The footer layout also holds this view and the extended rest view. This row hides
            // both, so only the title and the bar show.
            itemView.findViewById<AppCompatTextView>(R.id.tvExerciseSeparator).visibility = View.GONE
            itemView.findViewById<AppCompatTextView>(R.id.tvRestExtended).visibility = View.GONE
        }
    }
}
