/*
 * Renders an explore grid cell as a titled section holding a nested RecyclerView of its items. The
 * holder inflates item_explore_grid, and bind first sets colors, padding and margins, then puts in
 * place a new layout manager and a new ExploreGridMultiAdapter on every bind. The item's direction
 * picks either a horizontal list or a grid with gridColumns columns. Color strings are parsed with
 * Color.parseColor, which throws IllegalArgumentException on malformed values.
 */
package com.seltafen.fitness.explore.delegate

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.explore.adapter.ExploreAdapter
import com.seltafen.fitness.explore.adapter.ExploreGridMultiAdapter
import com.seltafen.fitness.explore.cell.ExploreItemGridCell
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.ExploreGridDirection
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.item_explore_grid.view.*

class ExploreGridDelegate(val listener: ExploreAdapter.ExploreCellClickListener) :
    AbsListItemAdapterDelegate<ExploreItemGridCell, Cell, ExploreGridDelegate.GridViewHolder>() {
    override fun isForViewType(
        item: Cell, items: MutableList<Cell>, position: Int
    ): Boolean {
        return item is ExploreItemGridCell
    }

    inner class GridViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: ExploreItemGridCell) = with(itemView) {
            adjustView(item)
            recycler_view.layoutManager = getLayoutManager(item, itemView)
            // A null items list becomes an empty list, so the nested adapter always gets a list.
            recycler_view.adapter = ExploreGridMultiAdapter(item.items ?: emptyList(), listener)

            // Title and "see more" are tied to the same flag, so a section without a title also
            // loses its "see more" link.
            Visibility(item.title.isNotEmpty(), tv_title, tv_see_more)
            tv_title.text = item.title
            tv_see_more.setTextColor(Color.parseColor(item.colorAccent))
            TextViewCompat.setCompoundDrawableTintList(
                tv_see_more,
                ColorStateList.valueOf(Color.parseColor(item.colorAccent))
            )
            view_accent.setBackgroundColor(Color.parseColor(item.colorAccent))
            Visibility(false, view_accent)
            tv_see_more.setSafeOnClickListener { listener.onSeeMoreClicked(item) }
        }

        /**
         * Padding is decided in order: mergeable sections get top 15 and others get top 20, then
         * the first adapter position overrides to top 20. Bottom padding is always 20.
         */
        private fun adjustView(item: ExploreItemGridCell) = with(itemView) {
            layout_parent.setBackgroundColor(Color.parseColor(item.colorBackground))
            recycler_view.setBackgroundColor(Color.parseColor(item.colorBackground))

            if (item.mergeable) layout_parent.setPadding(
                0,
                context.resources.getDimensionPixelSize(R.dimen.dimen_15),
                0,
                context.resources.getDimensionPixelSize(R.dimen.dimen_20)
            )
            else layout_parent.setPadding(
                0,
                context.resources.getDimensionPixelSize(R.dimen.dimen_20),
                0,
                context.resources.getDimensionPixelSize(R.dimen.dimen_20)
            )
            // Runs after the mergeable choice, so a mergeable cell at position 0 still gets the
            // larger top padding.
            if (adapterPosition == 0) layout_parent.setPadding(
                0,
                context.resources.getDimensionPixelSize(R.dimen.dimen_20),
                0,
                context.resources.getDimensionPixelSize(R.dimen.dimen_20)
            )

            val params = recycler_view.layoutParams as ViewGroup.MarginLayoutParams
            // The margin is dropped only when the cell has no title and is mergeable. For example,
            // an empty title with mergeable true gives 0, and either a title or a non-mergeable
            // cell gives dimen_5.
            params.topMargin =
                if (!TextUtils.isEmpty(item.title) || !item.mergeable) context.resources.getDimensionPixelSize(
                    R.dimen.dimen_5
                ) else 0
            recycler_view.layoutParams = params
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup): GridViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_explore_grid, parent, false
        )
        return GridViewHolder(view)
    }

    // Payloads are ignored, so any change rebinds the whole section and rebuilds the nested
    // adapter.
    override fun onBindViewHolder(
        item: ExploreItemGridCell, holder: GridViewHolder, payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    private fun getLayoutManager(
        item: ExploreItemGridCell, itemView: View
    ): LinearLayoutManager {
        return if (item.gridDirection == ExploreGridDirection.HORIZONTAL) {
            LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
        } else {
            // GridLayoutManager rejects a span count below 1, so gridColumns must convert to at
            // least 1 for vertical grids.
            GridLayoutManager(itemView.context, item.gridColumns.toInt())
        }
    }
}
