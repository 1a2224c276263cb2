/*
 * Renders IntroAboutMeCell entries of the shared Cell list as item_intro_about_me card rows.
 * Binding fills the title and subtitle from name and subTitle. A non-null pic is loaded through
 * optimizedImageUrl with a small placeholder, and taps go to the injected listener. On Android 9
 * and newer it also sets the card's elevation and shadow colors.
 */
package com.seltafen.fitness.intro.delegates

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.intro.IntroAboutMeCell
import com.seltafen.fitness.support.extension.loadImagePlaceHolder
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.optimizedImageUrl
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.google.android.material.card.MaterialCardView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class IntroAboutMeDelegate(val onCellClickListener: OnCellClickListner) :
    AbsListItemAdapterDelegate<IntroAboutMeCell, Cell, IntroAboutMeDelegate.IntroAboutViewHolder>() {

    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        return item is IntroAboutMeCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): IntroAboutViewHolder {
        return IntroAboutViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_intro_about_me, parent, false)
        )
    }

    /**
     * Payloads are not consulted, so every update, partial or full, runs the complete bind.
     */
    override fun onBindViewHolder(
        item: IntroAboutMeCell,
        holder: IntroAboutViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class IntroAboutViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: IntroAboutMeCell) {
            itemView.findViewById<AppCompatTextView>(R.id.tvTitle).text = item.name
            itemView.findViewById<AppCompatTextView>(R.id.tvSubTitle).text = item.subTitle

            // Copied to a local so the null check smart-casts it to non-null for the image load
            // below.
            val pic = item.pic
            // Both branches call Visibility for the image view, false when pic is null and true
            // before loading. A recycled holder therefore gets its image state set on every bind.
            // No load is started when pic is null.
            if (pic == null) {
                Visibility(false, itemView.findViewById<AppCompatImageView>(R.id.ivImage))
            } else {
                Visibility(true, itemView.findViewById<AppCompatImageView>(R.id.ivImage))
                itemView.findViewById<AppCompatImageView>(R.id.ivImage).apply {
                    this.loadImagePlaceHolder(
                        optimizedImageUrl(pic),
                        R.drawable.ic_placeholder_small
                    )
                }
            }
            // Reassigned on each bind so the listener always receives the cell now shown in this
            // holder.
            itemView.setOnClickListener {
                onCellClickListener.onCellClick(item)
            }

            // setOutlineAmbientShadowColor and setOutlineSpotShadowColor exist only from API 28
            // (P), hence the guard. Below that level none of these three calls run, the elevation
            // included.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                itemView.findViewById<MaterialCardView>(R.id.layout_card)
                    .setCardElevation(itemView.resources.getDimension(R.dimen.margin_6))
                itemView.findViewById<MaterialCardView>(R.id.layout_card)
                    .setOutlineAmbientShadowColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.black
                        )
                    )
                itemView.findViewById<MaterialCardView>(R.id.layout_card)
                    .setOutlineSpotShadowColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.black_shadow_revised
                        )
                    )
            }
        }
    }
}
