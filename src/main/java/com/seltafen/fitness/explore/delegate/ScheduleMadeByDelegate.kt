/*
 * Builds the adapter delegate for a schedule's made-by row. It claims only
 * ScheduleDetailMadeByCell items. Each bind loads the thumbnail, shows the localized title in
 * italics, and passes taps on the row to the listener along with the bound cell.
 */
package com.seltafen.fitness.explore.delegate

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.adapter.ScheduleDetailAdapter
import com.seltafen.fitness.explore.cell.ScheduleDetailMadeByCell
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer
import kotlinx.android.synthetic.main.item_schedule_made_by.view.*

fun scheduleMadeByDelegate(listener: ScheduleDetailAdapter.ScheduleDetailInteractionListener): AdapterDelegate<List<Cell>> {
    var itemCount = 0
    return adapterDelegateLayoutContainer<ScheduleDetailMadeByCell, Cell>(
        R.layout.item_schedule_made_by,
        { item, items, position ->

            itemCount = items.size
            // This predicate picks the list positions this delegate owns, and other Cell types are
            // left to the adapter's remaining delegates.
            item is ScheduleDetailMadeByCell

        }
    ) {

        bind {

            with(itemView) {

                ivImage.loadImage(item.madeBy.thumbnail)


                val title = SpannableString(item.madeBy.titleLocalized)
                // The span runs from 0 to the title length, so the whole title renders italic.
                title.setSpan(StyleSpan(Typeface.ITALIC), 0, title.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                tvTitle.text = title

                layout_parent.setSafeOnClickListener {
                    listener.onMadeByClicked(item)
                }

            }


        }


    }
}
