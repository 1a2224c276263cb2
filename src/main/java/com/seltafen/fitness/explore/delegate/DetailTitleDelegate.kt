/*
 * Creates an adapter delegate for DetailTitleCell rows that sets the trimmed title text and
 * adjusts tvTitle's top margin and text size on every bind. The layout's original margin and size
 * are read once when the holder is created and used to undo per-position changes on recycled
 * holders. When isDetailView is true, the title at adapter position 0 is pushed down by the
 * theme's action bar height.
 */
package com.seltafen.fitness.explore.delegate

import android.util.TypedValue
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.DetailTitleCell
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

fun detailTitleDelegate(isDetailView: Boolean = false): AdapterDelegate<List<Cell>> {
    var itemCount = 0
    return adapterDelegateLayoutContainer<DetailTitleCell, Cell>(
        R.layout.item_schedule_detail_title,
        on = { item, items, _ ->
            itemCount = items.size
            item is DetailTitleCell
        }
    ) {
        // Read before any bind changes the params, so these keep the inflated layout's values;
        // textSize is in pixels.
        val defaultTopMargin = (itemView.findViewById<AppCompatTextView>(R.id.tvTitle).layoutParams as ViewGroup.MarginLayoutParams).topMargin
        val defaultTextSize = itemView.findViewById<AppCompatTextView>(R.id.tvTitle).textSize
        bind {
            if (adapterPosition == 0 && isDetailView) {

                val value = TypedValue()
                val params = itemView.findViewById<AppCompatTextView>(R.id.tvTitle).layoutParams as ViewGroup.MarginLayoutParams
                if (itemView.context.theme.resolveAttribute(
                        android.R.attr.actionBarSize,
                        value,
                        true
                    )
                ) {
                    // The resolved complex dimension is converted to pixels, so a 56dp value at
                    // density 3.0 becomes 168 px.
                    params.topMargin =
                        TypedValue.complexToDimensionPixelSize(
                            value.data,
                            itemView.resources.displayMetrics
                        )

                    itemView.findViewById<AppCompatTextView>(R.id.tvTitle).layoutParams = params
                }
            } else {
                val params = itemView.findViewById<AppCompatTextView>(R.id.tvTitle).layoutParams as ViewGroup.MarginLayoutParams
                params.topMargin = defaultTopMargin
                itemView.findViewById<AppCompatTextView>(R.id.tvTitle).layoutParams = params
            }

            itemView.findViewById<AppCompatTextView>(R.id.tvTitle).text = item.text?.trim()?.toString()

            if (item.isSubTitle) {
                itemView.findViewById<AppCompatTextView>(R.id.tvTitle).textSize = 20f
            } else {
                // The stored size is already in pixels, so it is restored with COMPLEX_UNIT_PX;
                // the plain setter used for subtitles takes sp and would scale it again.
                itemView.findViewById<AppCompatTextView>(R.id.tvTitle).setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize)
            }

        }
    }
}
