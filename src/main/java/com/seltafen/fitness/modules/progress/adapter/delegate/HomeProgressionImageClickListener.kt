/*
 * A click handler tied to one view holder, so it reads the holder's position when the tap happens
 * rather than when the handler was made.
 */
package com.seltafen.fitness.modules.progress.adapter.delegate

import android.view.View
import com.seltafen.fitness.modules.progress.adapter.HomeProgressComparisonImageAdapter
import com.seltafen.fitness.modules.progress.cell.HomeProgressionImageCell
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder

/**
 * Reports a tap on a comparison card with the card's current position.
 */
internal class HomeProgressionImageClickListener(
    private val listener: HomeProgressComparisonImageAdapter.ComparisonInteractionListener,
    private val holder: AdapterDelegateLayoutContainerViewHolder<HomeProgressionImageCell>
) : (View) -> Unit {
    /**
     * adapterPosition is NO_POSITION (-1) when the holder has no adapter position, and that value
     * is passed on unchanged.
     */
    override fun invoke(view: View) {
        listener.onClicked(holder.adapterPosition)
    }
}
