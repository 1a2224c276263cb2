/*
 * Fills an explore space row from its ExploreItemSpaceCell on each bind. The accent line is shown
 * and coloured only when drawAccent is set, and the title is tinted with the accent colour and
 * shown only when it has text. Payloads are ignored, so a partial update redraws the whole row.
 */
package com.seltafen.fitness.explore.delegate

import android.graphics.Color
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.ExploreItemSpaceCell
import com.seltafen.fitness.support.utils.Visibility
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder

internal class ExploreSpaceItemBinder(private val holder: AdapterDelegateLayoutContainerViewHolder<ExploreItemSpaceCell>) : (List<Any>) -> Unit {

    override fun invoke(payloads: List<Any>) {
        val itemView = holder.itemView
        if (holder.item.drawAccent) {
            Visibility(true, itemView.findViewById<View>(R.id.spaceLine))
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // colorAccent must hold a colour such as #RRGGBB.
            itemView.findViewById<View>(R.id.spaceLine).setBackgroundColor(Color.parseColor(holder.item.colorAccent))
        } else {
            Visibility(false, itemView.findViewById<View>(R.id.spaceLine))
        }

        // The title is tinted even when drawAccent is false, so colorAccent must be parseable for
        // every cell.
        itemView.findViewById<AppCompatTextView>(R.id.tvTitle).setTextColor(Color.parseColor(holder.item.colorAccent))
        itemView.findViewById<AppCompatTextView>(R.id.tvTitle).text = holder.item.title
        Visibility(holder.item.title.isNotEmpty(), itemView.findViewById<AppCompatTextView>(R.id.tvTitle))
    }

}
