/*
 * Renders TransformationItemCell cards for a delegate-based RecyclerView. The delegate claims
 * those cells, inflates the card layout and sizes each card by the cell's fillWidth flag, and then
 * the holder sets the title, image and click. The holder records the inflated sizes once, at
 * construction. onBindViewHolder either overrides those sizes or writes them back, so a recycled
 * holder never keeps a size from an earlier cell.
 */
package com.seltafen.fitness.intro.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.intro.TransformationItemCell
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.loadImagePlaceHolder
import com.seltafen.fitness.support.utils.optimizedImageUrl
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.item_intro_transformation.view.*

class IntroTransformationItemDelegate(val onCellClickListener: OnCellClickListner) :
    AbsListItemAdapterDelegate<TransformationItemCell, Cell, IntroTransformationItemDelegate.IntroTransformationItemHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is TransformationItemCell
    }

    override fun onCreateViewHolder(parent: ViewGroup) = IntroTransformationItemHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.item_intro_transformation, parent, false)
    )

    override fun onBindViewHolder(
        item: TransformationItemCell,
        holder: IntroTransformationItemHolder,
        payloads: MutableList<Any>
    ) {
        // Items that don't fill the width become square cards at 85% of the screen width
        if (!item.fillWidth) {
            // For example, a 1080 px wide screen gives 918 px for both the card width and the
            // image height.
            val width = (getScreenWidth() * 0.85).toInt()
            holder.itemView.layoutParams.width = width
            holder.itemView.imageCard.layoutParams.height = width
            holder.itemView.imageCard.cardElevation=0F
        } else {
            // Restoring is needed because holders are reused: without it, a card that was once
            // made square would stay at 85% width.
            holder.itemView.layoutParams.width = holder.defaultWidth
            holder.itemView.imageCard.layoutParams.height = holder.defaultCardHeight
            holder.itemView.imageCard.cardElevation = holder.defaultCardElevation
        }
        holder.bind(item)
    }

    inner class IntroTransformationItemHolder(view: View) : RecyclerView.ViewHolder(view) {

        // Sizes and elevation as inflated from the layout, restored for full-width items.
        val defaultWidth = view.layoutParams.width
        /**
         * These values are read at construction, before any bind can change them.
         */
        val defaultCardHeight = view.imageCard.layoutParams.height
        val defaultCardElevation = view.imageCard.cardElevation

        fun bind(item: TransformationItemCell) {
            itemView.tvTitle.text = item.title
            // Only the first picture is shown, and the placeholder is used when pics is null or
            // empty or when the first picture has no url.
            item.pics?.firstOrNull()?.url?.let {
                itemView.ivImage.loadImagePlaceHolder(
                    optimizedImageUrl(it),
                    R.drawable.ic_placeholder_big
                )
            } ?: itemView.ivImage.setImageResource(R.drawable.ic_placeholder_big)
            // The whole card is the click target, and it reports the bound cell.
            itemView.setOnClickListener {onCellClickListener.onCellClick(item)}
        }
    }
}
