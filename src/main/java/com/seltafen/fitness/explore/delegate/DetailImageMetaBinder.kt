/*
 * Binds a meta row: a bullet icon plus a title. The icon comes from imageUrl, which may be a
 * drawable id or a remote URL. A drawable id is tinted with a colour chosen from the item's
 * source, while a URL is loaded untinted. Any other imageUrl type leaves the icon as the previous
 * bind left it.
 */
package com.seltafen.fitness.explore.delegate

import android.content.res.ColorStateList
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.cell.DetailImageMetaCell
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.util.ConfigUtils
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder

class DetailImageMetaBinder(val holder: AdapterDelegateLayoutContainerViewHolder<DetailImageMetaCell>) :
    (List<Any>) -> Unit {

    override fun invoke(payloads: List<Any>) {
        with(holder.itemView) {
            // imageUrl holds either a drawable resource id or a remote image URL
            if (holder.item.imageUrl is Int) {
                findViewById<AppCompatImageView>(R.id.ivBulletIcon).setImageResource((holder.item.imageUrl as Int))
                // Tint the bullet with the colour of the entry's source
                findViewById<AppCompatImageView>(R.id.ivBulletIcon).imageTintList =
                    if (holder.item.source == ExploreEntryType.WORKOUTS.value) {
                        // For example, a source equal to ExploreEntryType.WORKOUTS.value takes the
                        // configured workout colour.
                        ColorStateList.valueOf(ConfigUtils.getWorkoutColor())
                    } else if (holder.item.source == ExploreEntryType.MEAL_PLANS.value) {
                        ColorStateList.valueOf(ConfigUtils.getMealColor())
                    } else {
                        // Any source other than workouts or meal plans falls back to the
                        // fd_highlight colour resource.
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                context, R.color.fd_highlight
                            )
                        )
                    }
            }
            if (holder.item.imageUrl is String) {
                // Recycled views can keep the tint from an earlier Int item, so it is cleared
                // first to keep that colour off the loaded image.
                findViewById<AppCompatImageView>(R.id.ivBulletIcon).imageTintList = null
                findViewById<AppCompatImageView>(R.id.ivBulletIcon).loadImage(holder.item.imageUrl as String)
            }

            // The title is set whatever type imageUrl has.
            findViewById<AppCompatTextView>(R.id.tvTitle).text = holder.item.text
        }
    }
}
