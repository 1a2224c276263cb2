/*
 * Binds an explore quote cell by tinting the quote icon and the card background with the current
 * trainer's colours and filling in the quote text. The object is itself the holder setup function
 * and registers the bind block once per created holder.
 */
package com.seltafen.fitness.explore.delegate

import android.graphics.Color
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.ExploreQuoteCell
import com.seltafen.repository.core.TrainerRepository
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder

internal object ExploreQuoteBinder : (AdapterDelegateLayoutContainerViewHolder<ExploreQuoteCell>) -> Unit {
    override fun invoke(holder: AdapterDelegateLayoutContainerViewHolder<ExploreQuoteCell>) {
        holder.bind {
            holder.itemView.run {
                try {
                    val toneColor = TrainerRepository.getTrainer()?.getHomeTintColor()
                    val backgroundColor = TrainerRepository.getTrainer()?.getBgAccent()
                    // Stripping and then re-adding the hash accepts colours with or without a
                    // leading hash. A missing trainer or colour yields an unparseable string that
                    // throws here, and because both colours are parsed before either is applied,
                    // one bad value leaves both views unchanged.
                    val color =
                        Color.parseColor("#${toneColor?.replace("#", "")}")
                    val colorBG =
                        Color.parseColor("#${backgroundColor?.replace("#", "")}")
                    findViewById<AppCompatImageView>(R.id.ivQuote).setColorFilter(color)
                    findViewById<ConstraintLayout>(R.id.layout_parent).setBackgroundColor(colorBG)
                } catch (e: Exception) {
                    // missing or invalid trainer colours leave the default styling
                }

                // Set outside the try so the text appears even when the colours fail.
                findViewById<AppCompatTextView>(R.id.tvText).text = holder.item.text
            }

        }
    }

}
