/*
 * Gives the comparison card in an empty-image cell an 8dp margin on its left and right and none
 * above or below, and ignores the payload list passed to invoke.
 */
package com.seltafen.fitness.modules.progress.adapter.delegate

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.progress.cell.HomeProgressionEmptyImageCell
import com.seltafen.fitness.support.extension.dipToPixels
import com.seltafen.fitness.ui.R
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder

internal class HomeProgressionEmptyImageMarginsLambda(private val holder: AdapterDelegateLayoutContainerViewHolder<HomeProgressionEmptyImageCell>) : (List<Any?>) -> Unit {
    override fun invoke(it: List<Any?>) {
        with(holder.itemView) {
            // The cast throws ClassCastException unless the card's layout params are
            // RecyclerView.LayoutParams.
            val params = findViewById<CardView>(R.id.cv_comparison).layoutParams as RecyclerView.LayoutParams
            params.setMargins(context.dipToPixels(8.0f), 0, context.dipToPixels(8.0f), 0)
        }
    }
}
