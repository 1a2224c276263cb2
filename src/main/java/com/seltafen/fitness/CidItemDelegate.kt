/*
 * Renders a CidItemCell as one row of a RecyclerView built from adapter delegates. The adapter
 * calls isForViewType to pick this delegate, onCreateViewHolder to inflate item_cid, and then
 * onBindViewHolder, which hands the cell to the holder. The holder fills in the trainer's name and
 * round image and forwards row taps to the listener given to the constructor.
 */
package com.seltafen.fitness

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.profile.onboarding.cell.CidItemCell
import com.seltafen.fitness.support.extension.loadCircularImage
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class CidItemDelegate(
    val onCellClickListener: OnCellClickListner
) : AbsListItemAdapterDelegate<CidItemCell, Cell, CidItemDelegate.CidItemViewHolder>() {

    /**
     * Claims only CidItemCell items and leaves the other Cell types in the same list to other
     * delegates.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is CidItemCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CidItemViewHolder {
        // attachToRoot is false because the RecyclerView attaches the row itself. The parent is
        // still passed so the layout params from item_cid apply.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cid, parent, false)
        return CidItemViewHolder(view)
    }

    override fun onBindViewHolder(
        item: CidItemCell,
        holder: CidItemViewHolder,
        payloads: MutableList<Any>
    ) {
        // Payloads are ignored, so every partial update rebinds the whole row.
        holder.bind(item)
    }

    inner class CidItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: CidItemCell) {
            // When trainerWrap, trainer or profile is null, the name and the image are cleared
            // by this bind.
            item.trainerWrap?.trainer?.profile?.apply {
                itemView.findViewById<AppCompatTextView>(R.id.cidName).text = name
                itemView.findViewById<AppCompatImageView>(R.id.imageCid).loadCircularImage(image)
            } ?: run {
                itemView.findViewById<AppCompatTextView>(R.id.cidName).text = null
                itemView.findViewById<AppCompatImageView>(R.id.imageCid).setImageDrawable(null)
            }
            // The listener is set again on each bind, so a recycled row reports the cell it now
            // shows rather than an earlier one.
            itemView.setOnClickListener {
                onCellClickListener.onCellClick(item)
            }
        }

    }
}
