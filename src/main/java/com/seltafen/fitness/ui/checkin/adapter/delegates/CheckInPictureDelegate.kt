/*
 * Draws PhotoDataWrapCell items as photo tiles for a check-in list. Each tile gets the width
 * photoWidth and the aspect from its wrap. Its label gets a red asterisk when the photo is
 * required. The tile shows either a placeholder or the loaded image, depending on whether
 * imageData is null. Clicks and deletions go to the listener. isEditable decides whether the
 * delete button and placeholder clicks are active. Deleting clears imageData on the cell itself,
 * so later binds of that cell show the placeholder.
 */
package com.seltafen.fitness.ui.checkin.adapter.delegates

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.support.glide.GlideApp
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.checkin.adapter.CheckInPictureAdapter
import com.seltafen.fitness.ui.sequencelayout.toPx
import com.seltafen.fitness.ui.views.ASImageView
import com.seltafen.fitness.vms.PhotoDataWrapCell
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class CheckInPictureDelegate(
    val photoWidth: Int,
    val listener: CheckInPictureAdapter.CheckInPictureCellListener,
    val isEditable: Boolean
) : AbsListItemAdapterDelegate<PhotoDataWrapCell, Cell, CheckInPictureDelegate.CheckInPictureHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): CheckInPictureHolder {
        return CheckInPictureHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.layout_checkin_detail_picture, parent, false
            )
        )
    }

    /**
     * Chooses this delegate for every PhotoDataWrapCell, whatever its position.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is PhotoDataWrapCell
    }

    /**
     * Payloads are ignored, so every update does a full bind.
     */
    override fun onBindViewHolder(item: PhotoDataWrapCell, holder: CheckInPictureHolder, payloads: MutableList<Any>) {
        holder.bind(item)
    }

    inner class CheckInPictureHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(cell: PhotoDataWrapCell) {
            itemView.findViewById<CardView>(R.id.cv_progress).apply {
                radius = 8.toPx().toFloat()
            }
            itemView.findViewById<ASImageView>(R.id.iv_progress).apply {
                // The photo and the placeholder get the same width and aspect, so switching
                // between them keeps the tile's size; requestLayout is needed because the params
                // are changed in place.
                layoutParams.width = photoWidth
                setAspect(cell.wrap.aspect)
                requestLayout()
            }
            itemView.findViewById<ASImageView>(R.id.ivPlaceholder).apply {
                layoutParams.width = photoWidth
                setAspect(cell.wrap.aspect)
                requestLayout()
            }

            itemView.findViewById<AppCompatTextView>(R.id.tv_description).apply {
                visibility = View.VISIBLE

                if (cell.wrap.isOptional) {
                    text = cell.wrap.type.displayText
                } else {
                    // For a required photo, " *" is added and the last character is colored red;
                    // for example, "Front" becomes "Front *" with length 7, and the span 6..7
                    // covers only the asterisk.
                    var string = SpannableString(cell.wrap.type.displayText + " *")
                    string.setSpan(
                        ForegroundColorSpan(Color.RED),
                        Math.max(0, string.length - 1),
                        Math.max(0, string.length),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    text = string
                }
            }

            // Both branches set all three views, because a recycled holder may still hold the
            // other state.
            if (cell.wrap.photoData.imageData == null) {
                itemView.findViewById<ASImageView>(R.id.iv_progress).visibility = View.GONE
                itemView.findViewById<AppCompatImageView>(R.id.ivDelete).visibility = View.GONE
                itemView.findViewById<ASImageView>(R.id.ivPlaceholder).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ASImageView>(R.id.iv_progress).visibility = View.VISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.ivDelete).visibility = View.VISIBLE
                itemView.findViewById<ASImageView>(R.id.ivPlaceholder).visibility = View.GONE

                // The full image loads from bestPath() with memory and disk caching turned off.
                // Meanwhile a thumbnail built from imageData, which is non-null in this branch, is
                // shown first.
                GlideApp.with(itemView.findViewById<ASImageView>(R.id.iv_progress))
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .thumbnail(
                        getRequestBuilder(
                            itemView.findViewById<ASImageView>(R.id.iv_progress),
                            cell.wrap.photoData.imageData
                        )
                    )
                    .load(cell.wrap.bestPath())
                    .into(itemView.findViewById<ASImageView>(R.id.iv_progress))
            }

            // A read-only list hides delete even after the branch above showed it.
            if (!isEditable) {
                itemView.findViewById<AppCompatImageView>(R.id.ivDelete).visibility = View.GONE
            }
            // Listeners are set again on every bind, so their closures use the cell just bound.
            setupListeners(this.itemView, cell, isEditable)
        }

        private fun setupListeners(itemView: View, cell: PhotoDataWrapCell, isEditable: Boolean) {
            // With no image, a click sends an empty key, and only when editable. With an image, it
            // sends type.key + "_" + identifier; for example, key "front" and identifier "2" give
            // "front_2". adapterPosition is read at click time.
            itemView.findViewById<ASImageView>(R.id.iv_progress).setOnClickListener {
                if (cell.wrap.photoData.imageData == null) {
                    if (isEditable) {
                        listener.onItemClick("", cell, adapterPosition)
                    }
                } else {
                    listener.onItemClick(cell.wrap.type.key + "_" + cell.wrap.identifier, cell, adapterPosition)
                }
            }
            // Read-only tiles stop here, so no placeholder or delete listeners are set.
            if (!isEditable) return
            itemView.findViewById<ASImageView>(R.id.ivPlaceholder).setOnClickListener {
                if (cell.wrap.photoData.imageData == null) {
                    listener.onItemClick("", cell, adapterPosition)
                } else {
                    listener.onItemClick(cell.wrap.type.key + "_" + cell.wrap.identifier, cell, adapterPosition)
                }
            }
            // After notifying the listener, the tile switches to the placeholder at once and
            // clears imageData, so a later bind of this cell also shows the placeholder.
            itemView.findViewById<AppCompatImageView>(R.id.ivDelete).setOnClickListener {
                listener.onImageDeleteClicked(cell, adapterPosition)
                it.visibility = View.GONE
                itemView.findViewById<ASImageView>(R.id.ivPlaceholder).visibility = View.VISIBLE
                itemView.findViewById<ASImageView>(R.id.iv_progress).visibility = View.GONE
                cell.wrap.photoData.imageData = null
            }
        }
    }
}
