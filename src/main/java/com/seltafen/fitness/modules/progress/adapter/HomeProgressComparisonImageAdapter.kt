/*
 * Draws the comparison carousel, picking one of three delegates for each cell: a photo pair, a
 * single photo, or the empty placeholder. Only the pair delegate receives the
 * ComparisonInteractionListener, which is told the tapped position. setData swaps in the given
 * list and redraws all of it.
 */
package com.seltafen.fitness.modules.progress.adapter

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.progress.adapter.delegate.HomeProgressionEmptyImageMarginsLambda
import com.seltafen.fitness.modules.progress.adapter.delegate.homeProgressionComparisonImageDelegate
import com.seltafen.fitness.modules.progress.adapter.delegate.homeProgressionComparisonSingleImageDelegate
import com.seltafen.fitness.modules.progress.cell.HomeProgressionEmptyImageCell
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

/**
 * The photo comparison carousel of the progress tab.
 */
class HomeProgressComparisonImageAdapter(listener: ComparisonInteractionListener) :
    ListDelegationAdapter<List<Cell>>() {

    init {
        delegatesManager.addDelegate(homeProgressionComparisonImageDelegate(listener))
            .addDelegate(homeProgressionComparisonSingleImageDelegate())
            .addDelegate(
                adapterDelegateLayoutContainer<HomeProgressionEmptyImageCell, Cell>(
                    R.layout.cell_home_progress_image_comparison
                ) { bind(HomeProgressionEmptyImageMarginsLambda(this)) }
            )
        items = emptyList()
    }

    fun setData(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }

    interface ComparisonInteractionListener {
        fun onClicked(position: Int)
    }
}
