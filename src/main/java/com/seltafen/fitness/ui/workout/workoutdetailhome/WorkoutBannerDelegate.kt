/*
 * Adapter delegate that claims WorkoutBannerCell items in a mixed Cell list and shows each as a
 * banner image. isForViewType selects this delegate by type, and onCreateViewHolder inflates the
 * banner layout. onBindViewHolder ignores payloads and rebinds the whole cell every time.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutBannerCell
import com.seltafen.fitness.support.extension.loadImagePlaceHolder
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.optimizedImageUrl
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.item_workout_banner.view.*

class WorkoutBannerDelegate :
    AbsListItemAdapterDelegate<WorkoutBannerCell, Cell, WorkoutBannerDelegate.WorkoutBannerViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup): WorkoutBannerViewHolder {
        return WorkoutBannerViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_workout_banner, parent, false
            )
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is WorkoutBannerCell
    }

    override fun onBindViewHolder(
        item: WorkoutBannerCell,
        holder: WorkoutBannerViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    class WorkoutBannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(bannerCell: WorkoutBannerCell) {
            itemView.apply {
                // Both branches set the image, so a recycled holder never shows an earlier banner;
                // an empty URL skips loading and shows the placeholder at once.
                if (bannerCell.imageUrl.isEmpty()) {
                    ivBanner.setImageResource(R.drawable.ic_placeholder_big)
                }else{
                    ivBanner.loadImagePlaceHolder(
                        optimizedImageUrl(bannerCell.imageUrl),
                        R.drawable.ic_placeholder_big
                    )
                }
                // The two containers get opposite flags from noMedia: with noMedia true,
                // noMediaContainer is passed true and bannerContainer false.
                Visibility(bannerCell.noMedia, noMediaContainer)
                Visibility(!bannerCell.noMedia, bannerContainer)
            }
        }
    }
}
