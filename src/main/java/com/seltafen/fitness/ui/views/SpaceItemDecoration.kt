/*
 * Adds gaps between RecyclerView items by setting right and bottom offsets for each item.
 */
package com.seltafen.fitness.ui.views

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves horizontalSpace px after and verticalSpace px below every item but the last.
 */
class SpaceItemDecoration(private val horizontalSpace: Int, private val verticalSpace: Int) :
    RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // With 5 items, positions 0 to 3 get the gaps and position 4 gets none. With no adapter
        // the count is 0, so only position -1 would count as last.
        val isLast = position == (parent.adapter?.itemCount ?: 0) - 1
        if (position != RecyclerView.NO_POSITION && !isLast) {
            outRect.right = horizontalSpace
            outRect.bottom = verticalSpace
        }
    }
}
