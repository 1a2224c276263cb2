/*
 * Binds a DetailDescriptionCell holder: on each bind it sets tvText to the trimmed cell text and
 * recomputes the text view's margins from the holder's adapter position.
 */
package com.seltafen.fitness.explore.delegate

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.DetailDescriptionCell
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder

object DetailDescriptionBinder :
    (AdapterDelegateLayoutContainerViewHolder<DetailDescriptionCell>) -> Unit {
    override fun invoke(holder: AdapterDelegateLayoutContainerViewHolder<DetailDescriptionCell>) {
        holder.bind {
            val itemView = holder.itemView
            itemView.findViewById<AppCompatTextView>(R.id.tvText).text = holder.item.text?.trim()?.toString()

            // Start, end and bottom margins all use dimen_15 and only the top varies, dimen_10 at
            // adapter position 0 and dimen_20 elsewhere; setting all four on every bind keeps a
            // recycled holder from carrying a margin chosen for another position.
            val contextMarginLeft = itemView.context.resources
                .getDimensionPixelSize(R.dimen.dimen_15)
            val contextMarginTop = itemView.context.resources
                .getDimensionPixelSize(R.dimen.dimen_10)
            val contextMarginElsewhere = itemView.context.resources
                .getDimensionPixelSize(R.dimen.dimen_20)

            (itemView.findViewById<AppCompatTextView>(R.id.tvText).layoutParams as ConstraintLayout.LayoutParams).setMargins(
                contextMarginLeft,
                if (holder.adapterPosition == 0)
                    contextMarginTop
                else
                    contextMarginElsewhere,
                contextMarginLeft,
                contextMarginLeft
            )
        }
    }

}
