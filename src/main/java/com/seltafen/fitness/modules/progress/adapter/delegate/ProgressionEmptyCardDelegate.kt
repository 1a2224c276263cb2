/*
 * Builds the adapter delegate for ProgressionEmptyCell, a card that shows only a title. Each bind
 * first restyles the card through adjustView, which gives it 12dp side margins and, on API 28 and
 * above, an elevation plus ambient and spot shadow colors. It then sets the title text.
 */
package com.seltafen.fitness.modules.progress.adapter.delegate

import android.os.Build
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.progress.cell.ProgressionEmptyCell
import com.seltafen.fitness.support.extension.dipToPixels
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

fun progressionEmptyCardDelegate() =
    adapterDelegateLayoutContainer<ProgressionEmptyCell, Cell>(
        R.layout.cell_home_progress_empty_card,
        on = { item, _, _ ->
            item is ProgressionEmptyCell
        }
    ) {

        // The cast to RecyclerView.LayoutParams only succeeds when the card is the view the
        // RecyclerView holds directly.
        fun adjustView(view:View){
            (view.findViewById<CardView>(R.id.cv_layout).layoutParams as
                    RecyclerView.LayoutParams).setMargins(
                view.context.dipToPixels(12f),
                0,
                view.context.dipToPixels(12f),
                0
            )

            // Shadow color setters need API 28, so older devices keep the card's default elevation
            // and shadow.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                view.findViewById<CardView>(R.id.cv_layout).cardElevation =
                    view.resources.getDimension(R.dimen.margin_6)
                view.findViewById<CardView>(R.id.cv_layout).outlineAmbientShadowColor =
                    ContextCompat.getColor(view.context, R.color.black_shadow)
                view.findViewById<CardView>(R.id.cv_layout).outlineSpotShadowColor =
                    ContextCompat.getColor(view.context, R.color.black_shadow)
            }
        }

        getScreenWidth()

        bind {
            // Runs on every bind, so each recycled holder gets the same margins and shadow again.
            adjustView(itemView)
            itemView.findViewById<AppCompatTextView>(R.id.tv_title).text = item.title
        }
    }
