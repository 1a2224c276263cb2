/*
 * Builds the list-adapter delegate for SkipCell rows in the item_skip layout. It shows the cell's
 * text fully underlined, and a tap on that text calls onSkipClicked on the ExploreAdapter
 * listener.
 */
package com.seltafen.fitness.explore.delegate

import android.text.Spannable
import android.text.SpannableString
import android.text.style.UnderlineSpan
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.adapter.ExploreAdapter
import com.seltafen.fitness.explore.cell.SkipCell
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer
import kotlinx.android.synthetic.main.item_skip.view.*

fun skipDelegate(listener: ExploreAdapter.ExploreCellClickListener) =
    adapterDelegateLayoutContainer<SkipCell, Cell>(R.layout.item_skip) {
        bind {
            itemView.apply {
                val ss = SpannableString(item.text)
                // The span runs from 0 to the string's length, so the whole text is underlined. It
                // is rebuilt on every bind because the text can differ between items.
                ss.setSpan(UnderlineSpan(), 0, ss.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                tvSkip.text = ss
                tvSkip.setSafeOnClickListener {
                    listener.onSkipClicked()
                }
            }
        }
    }
