/*
 * Registers a bind callback on an explore space view holder: each bind, including payload rebinds,
 * runs an ExploreSpaceItemBinder for that holder.
 */
package com.seltafen.fitness.explore.delegate

import com.seltafen.fitness.explore.cell.ExploreItemSpaceCell
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder

internal object ExploreSpaceBinder : (AdapterDelegateLayoutContainerViewHolder<ExploreItemSpaceCell>) -> Unit {

    override fun invoke(holder: AdapterDelegateLayoutContainerViewHolder<ExploreItemSpaceCell>) {
        holder.bind(ExploreSpaceItemBinder(holder))
    }

}
