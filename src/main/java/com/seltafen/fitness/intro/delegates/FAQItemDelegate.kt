/*
 * Renders FAQ entries of the shared Cell list as item_faq rows. isForViewType claims only
 * FAQItemCell, onCreateViewHolder inflates the row, and onBindViewHolder hands the cell to the
 * holder. The holder writes the question and answer and picks an icon from isExpanded. It forwards
 * taps to the injected listener. Nothing here changes isExpanded, so a new expanded state only
 * shows once the cell is bound again.
 */
package com.seltafen.fitness.intro.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.intro.FAQItemCell
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class FAQItemDelegate(val onCellClickListener: OnCellClickListner) :
    AbsListItemAdapterDelegate<FAQItemCell, Cell, FAQItemDelegate.FAQItemViewHolder>() {

    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        return item is FAQItemCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): FAQItemViewHolder {
        return FAQItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_faq, parent, false)
        )
    }

    override fun onBindViewHolder(
        item: FAQItemCell,
        holder: FAQItemViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    /**
     * Declared inner so the click handler can reach the delegate's onCellClickListener.
     */
    inner class FAQItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: FAQItemCell) {
            itemView.findViewById<AppCompatTextView>(R.id.tvQuestion).text = item.question
            itemView.findViewById<AppCompatTextView>(R.id.tvAnswer).text = item.answer
            // The answer view and isExpanded go to Visibility, and the icon below is chosen from
            // the same flag: true gives ic_minimize, false gives ic_maximize.
            Visibility(
                item.isExpanded,
                itemView.findViewById<AppCompatTextView>(R.id.tvAnswer)
            )
            if (item.isExpanded) {
                itemView.findViewById<AppCompatImageView>(R.id.ivMinMax)
                    .setImageResource(R.drawable.ic_minimize)
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.ivMinMax)
                    .setImageResource(R.drawable.ic_maximize)
            }
            // Set on every bind, replacing the previous listener, so a recycled row reports the
            // cell it currently shows.
            itemView.setOnClickListener {
                onCellClickListener.onCellClick(item)
            }
        }
    }
}
