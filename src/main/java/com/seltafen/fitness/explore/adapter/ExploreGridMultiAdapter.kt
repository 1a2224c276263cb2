/*
 * Lists the cells of one explore section or of a whole collection, picking each row's layout by
 * its cell type among seven delegates. Unlike the other explore adapters, it takes its first cells
 * in the constructor, so rows exist before any updateItems call. The three item delegates and the
 * skip delegate receive the ExploreAdapter listener.
 */
package com.seltafen.fitness.explore.adapter

import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.DetailDescriptionCell
import com.seltafen.fitness.explore.cell.ExploreQuoteCell
import com.seltafen.fitness.explore.delegate.DetailDescriptionBinder
import com.seltafen.fitness.explore.delegate.ExploreQuoteBinder
import com.seltafen.fitness.explore.delegate.detailTitleDelegate
import com.seltafen.fitness.explore.delegate.exploreImageDelegate
import com.seltafen.fitness.explore.delegate.exploreTextBelowImageDelegate
import com.seltafen.fitness.explore.delegate.exploreTextOverImageDelegate
import com.seltafen.fitness.explore.delegate.skipDelegate
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.ListDelegationAdapter
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

/**
 * The items of one explore section, or a whole collection list with its title, description,
 * quote and skip rows.
 */
class ExploreGridMultiAdapter(
    cells: List<Cell>,
    listener: ExploreAdapter.ExploreCellClickListener
) : ListDelegationAdapter<List<Cell>>() {

    init {
        // A cell that none of these delegates accepts makes the library fail when the row's view
        // type is looked up, so the cell list may hold only these types.
        delegatesManager.addDelegate(exploreTextOverImageDelegate(listener))
            .addDelegate(exploreImageDelegate(listener))
            .addDelegate(exploreTextBelowImageDelegate(listener))
            .addDelegate(detailTitleDelegate())
            .addDelegate(
                adapterDelegateLayoutContainer<DetailDescriptionCell, Cell>(
                    R.layout.item_detail_description, block = DetailDescriptionBinder
                )
            )
            .addDelegate(
                adapterDelegateLayoutContainer<ExploreQuoteCell, Cell>(
                    R.layout.item_explore_quote, block = ExploreQuoteBinder
                )
            )
            .addDelegate(skipDelegate(listener))
        // No notify is needed here because the adapter cannot be attached before it is
        // constructed.
        items = cells
    }

    /**
     * Later changes replace the list and redraw every row.
     */
    fun updateItems(cells: List<Cell>) {
        items = cells
        notifyDataSetChanged()
    }
}
