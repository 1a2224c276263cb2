/*
 * Renders social-link rows on the trainer profile list, using the AdapterDelegates library on a
 * RecyclerView whose items are Cell objects. isForViewType claims only SocialItemCell entries, and
 * onCreateViewHolder inflates social_items and hands the optional click callback to each holder.
 * bind fills the title, shows or hides the bottom divider, and passes the cell's socialLink to the
 * callback when the row is tapped.
 */
package com.seltafen.fitness.modules.profile.view.delegate.aboutTrainerDelegate

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.profile.cell.aboutTrainerCell.SocialItemCell
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * When clickListener is null, tapping a row does nothing.
 */
class SocialItemDelegate(private val clickListener: ((String) -> Unit)?) :
    AbsListItemAdapterDelegate<SocialItemCell, Cell, SocialItemDelegate.SocialItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): SocialItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.social_items, parent, false)
        return SocialItemViewHolder(view, clickListener)
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is SocialItemCell
    }

    /**
     * Payloads are ignored, so every bind, full or partial, rebinds the whole row.
     */
    override fun onBindViewHolder(
        item: SocialItemCell,
        holder: SocialItemViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    class SocialItemViewHolder(
        itemView: View,
        private val clickListener: ((String) -> Unit)?
    ) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("SetTextI18n")
        fun bind(item: SocialItemCell) {
            itemView.findViewById<AppCompatTextView>(R.id.tvKey).text = item.title
            // Both branches set visibility because holders are recycled; without the else branch,
            // a holder last bound with border true would keep its divider.
            if (item.border) {
                itemView.findViewById<View>(R.id.bottomBorder).visibility = View.VISIBLE
            } else {
                itemView.findViewById<View>(R.id.bottomBorder).visibility = View.GONE
            }
            // The listener is replaced on every bind, so it captures the current item and sends
            // its link rather than a position.
            itemView.setOnClickListener {
                clickListener?.invoke(item.socialLink)
            }
        }
    }
}
