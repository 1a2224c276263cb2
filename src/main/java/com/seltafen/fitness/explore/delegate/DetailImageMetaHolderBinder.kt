/*
 * Invoking this object with a meta holder registers a new DetailImageMetaBinder, so each bind
 * fills that holder's icon and title.
 */
package com.seltafen.fitness.explore.delegate

import com.seltafen.fitness.explore.cell.DetailImageMetaCell
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder

object DetailImageMetaHolderBinder :
    (AdapterDelegateLayoutContainerViewHolder<DetailImageMetaCell>) -> Unit {
    override fun invoke(holder: AdapterDelegateLayoutContainerViewHolder<DetailImageMetaCell>) {
        holder.bind(DetailImageMetaBinder(holder))
    }
}
