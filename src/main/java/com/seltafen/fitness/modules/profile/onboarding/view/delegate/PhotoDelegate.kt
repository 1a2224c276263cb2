/*
 * Renders PhotoCell items in a delegate-based RecyclerView, showing either a loaded photo with a
 * delete button or an empty placeholder that invites taking one. isForViewType claims only
 * PhotoCell items, onCreateViewHolder inflates the layout and hands both callbacks to the holder,
 * and onBindViewHolder passes each item to the holder's bind. Both callbacks receive an adapter
 * position rather than the cell, so the caller has to map positions back to its own list.
 */
package com.seltafen.fitness.modules.profile.onboarding.view.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.profile.onboarding.cell.PhotoCell
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.HtmlCompat
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.photo_delegate.view.*

class PhotoDelegate(
    private val onClick: (Int) -> Unit,
    private val onPhotoDelete: (Int) -> Unit
) :
    AbsListItemAdapterDelegate<PhotoCell, Cell, PhotoDelegate.CardAdapterViewHolder>() {

    override fun onBindViewHolder(
        item: PhotoCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        return CardAdapterViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.photo_delegate,
                parent,
                false
            ), onClick, onPhotoDelete
        )
    }

    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        return item is PhotoCell
    }

    class CardAdapterViewHolder(
        itemView: View,
        private val onClick: (Int) -> Unit,
        private val onPhotoDelete: (Int) -> Unit
    ) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(item: PhotoCell) {
            // A null, empty or whitespace-only url counts as no photo, so the placeholder branch
            // runs instead.
            if (!item.photoDataModel.url.isNullOrBlank()) {
                Glide.with(itemView.ivPhoto)
                    .load(item.photoDataModel.url)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(itemView.ivPhoto)
                itemView.ivIcon.visibility = View.GONE
                itemView.tvCamera.visibility = View.GONE
                itemView.ivPhoto.visibility = View.VISIBLE
                itemView.ivDelete.visibility = View.VISIBLE
            } else {
                // The string resource takes one format argument, "*" for a mandatory photo and an
                // empty string otherwise, and the formatted result is parsed as HTML before
                // display.
                itemView.tvCamera.text =
                    HtmlCompat.fromHtml(
                        itemView.context.getString(
                            item.photoDataModel.text,
                            if (item.photoDataModel.isMandatory) "*" else ""
                        )
                    )
                itemView.ivIcon.setSafeOnClickListener {
                    onClick(adapterPosition)
                }
                itemView.ivIcon.visibility = View.VISIBLE
                itemView.tvCamera.visibility = View.VISIBLE
                itemView.ivPhoto.visibility = View.GONE
                itemView.ivDelete.visibility = View.GONE
            }

            // The card click is attached in both branches, and adapterPosition is read when the
            // click happens rather than at bind, so the reported position reflects the item's
            // current place in the adapter.
            itemView.cvPhoto.setSafeOnClickListener {
                onClick(adapterPosition)
            }

            itemView.ivDelete.setSafeOnClickListener {
                onPhotoDelete(adapterPosition)
            }
        }
    }
}
