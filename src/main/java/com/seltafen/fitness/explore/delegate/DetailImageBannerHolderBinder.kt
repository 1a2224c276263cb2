/*
 * Invoking this object with a banner holder registers a new DetailImageBannerBinder as that
 * holder's bind callback, so each later bind runs the image load for the holder's current item.
 */
package com.seltafen.fitness.explore.delegate

import com.seltafen.fitness.explore.cell.DetailImageBannerCell
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder

object DetailImageBannerHolderBinder :
    (AdapterDelegateLayoutContainerViewHolder<DetailImageBannerCell>) -> Unit {
    override fun invoke(holder: AdapterDelegateLayoutContainerViewHolder<DetailImageBannerCell>) {
        holder.bind(DetailImageBannerBinder(holder))
    }
}
