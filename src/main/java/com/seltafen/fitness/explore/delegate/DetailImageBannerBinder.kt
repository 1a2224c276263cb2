/*
 * Loads the banner cell's imageUrl into its image view each time the holder binds.
 */
package com.seltafen.fitness.explore.delegate

import androidx.appcompat.widget.AppCompatImageView
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.DetailImageBannerCell
import com.seltafen.fitness.support.extension.loadImage
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder

class DetailImageBannerBinder(val holder: AdapterDelegateLayoutContainerViewHolder<DetailImageBannerCell>) :
    (List<Any>) -> Unit {
    /**
     * The payloads list is never read, so a partial rebind redoes the full image load.
     */
    override fun invoke(payloads: List<Any>) {
        with(holder.itemView) {
            findViewById<AppCompatImageView>(R.id.ivBannerImage).loadImage(holder.item.imageUrl)
        }
    }
}
