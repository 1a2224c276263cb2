/*
 * Shows a media cell as a still image in a list row inside a layout that also holds video views.
 * The delegate claims only MediaImageCell items, inflates item_media and hands each bind to the
 * holder. The holder first sets the flags for the video and image views through Visibility. It
 * then loads the cell's image URL through Glide into the small card view or the full-size view. It
 * keeps the last Glide target so a recycled row can cancel its earlier load before starting a new
 * one.
 */
package com.seltafen.fitness.nutrition.delegates

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.nutrition.MediaImageCell
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.optimizedImageUrl
import com.seltafen.fitness.ui.cell.Cell
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.exoplayer2.ui.PlayerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class MediaImageDelegate : AbsListItemAdapterDelegate<MediaImageCell, Cell, MediaImageDelegate.CardAdapterViewHolder>() {
    override fun isForViewType(
        item: Cell,
        items: List<Cell>,
        position: Int
    ): Boolean {
        return item is MediaImageCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_media, parent, false)
        return CardAdapterViewHolder(view)
    }

    override fun onBindViewHolder(
        item: MediaImageCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class CardAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var imageTarget: CustomTarget<Bitmap>? = null

        /**
         * Requires a non-null imageUrl: with null the let block yields null and the !! throws.
         * Returns the Glide target that now owns the load, the same object kept in imageTarget.
         */
        fun bind(item: MediaImageCell): CustomTarget<Bitmap> {
            with(itemView) {
                // The row's tag is reset to false on every bind, so any state a previous use of
                // this recycled view left in the tag is replaced.
                setTag(false)
                // The video views get the false flag first and the image views the true flag, so a
                // row reused from a video cell starts from the image-only state.
                Visibility(
                    false,
                    findViewById<View>(R.id.videoBackgroundView),
                    findViewById<YouTubePlayerView>(R.id.ytPlayerView),
                    findViewById<PlayerView>(R.id.pvVideoPlayer),
                    findViewById<ProgressBar>(R.id.progressBar),
                    findViewById<AppCompatImageView>(R.id.playPause)
                )

                Visibility(
                    true,
                    findViewById<View>(R.id.videoBackgroundView),
                    findViewById<AppCompatImageView>(R.id.ivImage)
                )

                return item.imageUrl?.let {

                    // Low-res images are shown in the small card holder instead of the full-size view
                    val imageView = if (item.isLowRes)
                        findViewById<AppCompatImageView>(R.id.ivImageSmall)
                    else
                        findViewById<AppCompatImageView>(R.id.ivImage)

                    // These three calls use opposite flags: a low-res cell gets true for
                    // holderImage and false for the large views, and a full-size cell gets the
                    // reverse. The view picked above is always the one that gets true.
                    Visibility(item.isLowRes, findViewById<CardView>(R.id.holderImage))
                    Visibility(!item.isLowRes, findViewById<View>(R.id.videoBackgroundView))
                    Visibility(!item.isLowRes, findViewById<AppCompatImageView>(R.id.ivImage))

                    // Cancels the load that an earlier bind of this recycled holder started.
                    // Without this, a slow earlier request could later write its bitmap over the
                    // image of the current cell.
                    imageTarget?.let { Glide.with(context).clear(it) }
                    Glide.with(context)
                        .asBitmap()
                        .load(it.optimizedImageUrl())
                        .placeholder(R.drawable.ic_placeholder_big)
                        .into(
                            object : CustomTarget<Bitmap>() {
                                // The bitmap is set directly on whichever view was picked for this
                                // bind.
                                override fun onResourceReady(
                                    resource: Bitmap,
                                    transition: Transition<in Bitmap>?
                                ) {
                                    imageView.setImageBitmap(resource)
                                }

                                // Called when Glide clears this target, for example by the clear
                                // call above on the next bind. It shows the placeholder so the
                                // view stops showing the released bitmap.
                                override fun onLoadCleared(placeholder: Drawable?) {
                                    imageView.setImageDrawable(placeholder)
                                }
                            }
                        ).also { imageTarget = it }
                }!!
            }

        }
    }
}
