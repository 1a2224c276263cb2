/*
 * Builds the adapter delegate that renders explore image cells as grid or carousel tiles, sizing
 * each tile from the screen width and the cell's column count. The delegate's type check records
 * the list size in a shared counter, which binding later reads to give the last tile its end
 * margin. Each bind first lays out and styles the tile through adjustView, then loads the image,
 * wires the bookmark toggle and shows the schedule tag and lock badge.
 */
package com.seltafen.fitness.explore.delegate

import android.content.res.ColorStateList
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.adapter.ExploreAdapter
import com.seltafen.fitness.explore.cell.ExploreImageCell
import com.seltafen.fitness.support.extension.PlaceHolderVariant
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.data.ExploreGridDirection
import com.seltafen.repository.data.ExploreImageShapeType
import com.dgates.app.R as AppR
import com.google.android.material.shape.CornerFamily
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer
import kotlinx.android.synthetic.main.item_explore_image.view.*
import kotlin.math.ceil

fun exploreImageDelegate(listener: ExploreAdapter.ExploreCellClickListener): AdapterDelegate<List<Cell>> {
    // Shared by every holder this delegate creates and refreshed from the list size each time the
    // on check runs, so it holds the size of the list checked most recently rather than a value
    // fixed per holder.
    var itemCount = 0
    return adapterDelegateLayoutContainer<ExploreImageCell, Cell>(
        R.layout.item_explore_image,
        on = { item, items, _ ->
            itemCount = items.size
            item is ExploreImageCell
        }
    ) {
        // The paddings and screen width are read once per created holder and reused on every bind
        // of that holder.
        val paddingDefault =
            context.resources.getDimensionPixelSize(R.dimen.dimen_15)
        val paddingCompact =
            context.resources.getDimensionPixelSize(R.dimen.dimen_12)
        val availableWidth = getScreenWidth()
        bind {
            adjustView(availableWidth, paddingDefault, paddingCompact, itemCount, listener)
            itemView.run {
                iv_image.loadImage(
                    this@adapterDelegateLayoutContainer.item.imageUrl,
                    PlaceHolderVariant.BIG, PlaceHolderVariant.BIG
                )
                this@adapterDelegateLayoutContainer.setupActions()
                // The click reads item when tapped, so it toggles the cell bound at that moment;
                // the flag is flipped on the cell itself and the icon redrawn before the listener
                // is told.
                iv_bookmark.setSafeOnClickListener {
                    this@adapterDelegateLayoutContainer.item.isBookmarked =
                        !this@adapterDelegateLayoutContainer.item.isBookmarked
                    this@adapterDelegateLayoutContainer.setupActions()
                    listener.onItemBookmarkClicked(this@adapterDelegateLayoutContainer.item)
                }

                // Null and empty tags both hide the tag; each branch sets visibility explicitly
                // because a recycled holder keeps the previous cell's state.
                if (!this@adapterDelegateLayoutContainer.item.schTag.isNullOrEmpty()) {
                    Visibility(true, layoutScheduleTag)
                    val constraintSet = ConstraintSet()
                    constraintSet.clone(layoutScheduleTag)
                    // Caps the tag text at 70 percent of its container's width, reapplied on every
                    // bind.
                    constraintSet.constrainPercentWidth(AppR.id.tvScheduleTag, 0.7f)
                    constraintSet.applyTo(layoutScheduleTag)
                    tvScheduleTag.text = this@adapterDelegateLayoutContainer.item.schTag
                } else {
                    Visibility(false, layoutScheduleTag)
                }

                // The lock shows only when the cell is both lockable and locked.
                if (this@adapterDelegateLayoutContainer.item.isLockable) {
                    Visibility(this@adapterDelegateLayoutContainer.item.isLocked, ivLock)
                } else {
                    Visibility(false, ivLock)
                }
            }
        }
    }
}

/**
 * Chooses the filled or outline bookmark icon from the current flag; called at bind and again
 * after each toggle.
 */
private fun AdapterDelegateLayoutContainerViewHolder<ExploreImageCell>.setupActions() {
    itemView.iv_bookmark.setImageDrawable(
        if (item.isBookmarked)
            ContextCompat.getDrawable(
                itemView.context,
                R.drawable.ic_explore_bookmarked
            )
        else ContextCompat.getDrawable(itemView.context, R.drawable.ic_explore_bookmark)
    )
}

private fun AdapterDelegateLayoutContainerViewHolder<ExploreImageCell>.adjustView(
    availableWidth: Int,
    paddingDefault: Int,
    paddingCompact: Int,
    itemCount: Int,
    listener: ExploreAdapter.ExploreCellClickListener
) {

    // New layout params replace the old ones on each bind, so width and margins never carry over
    // from a previous cell.
    itemView.layout_parent.layoutParams =
        ConstraintLayout.LayoutParams(
            getContainerWidth(availableWidth, paddingDefault, paddingCompact, item),
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
    // Only the first tile gets the wider start gap, and only the last one, judged by itemCount,
    // gets an end gap; tiles in between are separated by their compact start margin alone.
    val marginStart = if (adapterPosition == 0) {
        paddingDefault
    } else paddingCompact
    val marginEnd = if (itemCount - 1 == adapterPosition) {
        paddingDefault
    } else 0

    (itemView.layout_parent.layoutParams as ConstraintLayout.LayoutParams).setMargins(
        marginStart,
        paddingDefault,
        marginEnd,
        paddingCompact
    )
    if (item.stroke == true) {
        itemView.iv_image.strokeWidth =
            itemView.context.resources.getDimensionPixelSize(R.dimen.border_1).toFloat()
        itemView.iv_image.strokeColor = ColorStateList.valueOf(
            getColor(R.color.blackalpha25)
        )
    } else {
        // Reset explicitly so a recycled holder drops a border left by a stroked cell; a null
        // stroke counts as no border.
        itemView.iv_image.strokeWidth = 0f
    }
    // The aspect is applied as a ConstraintLayout ratio string; when it is null, the previous
    // ratio stays in place.
    item.imageAspect?.let {
        (itemView.iv_image.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio =
            it.toString()
    }
    val exploreShapeGuidePercentage = item.imageType
    val shapeAppearanceModel = when (exploreShapeGuidePercentage) {
        ExploreImageShapeType.ROUNDED -> {
            itemView.iv_image.shapeAppearanceModel.toBuilder()
                .setAllCorners(
                    CornerFamily.ROUNDED, itemView.context.resources.getDimensionPixelSize(
                        R.dimen.dimen_15
                    ).toFloat()
                )
                .build()
        }

        ExploreImageShapeType.CIRCLE -> {
            itemView.iv_image.shapeAppearanceModel.toBuilder()
                .setAllCorners(CornerFamily.ROUNDED, 50f)
                .build()
        }

        else -> {
            // Other shape types and a null type get square corners.
            itemView.iv_image.shapeAppearanceModel.toBuilder()
                .setAllCornerSizes(0f)
                .build()
        }
    }
    itemView.iv_image.shapeAppearanceModel = shapeAppearanceModel

    Visibility(item.isBookmarkAllowed, itemView.iv_bookmark)

    // Set click listener on the item
    itemView.setSafeOnClickListener {
        // item is read at click time, so the cell currently bound is the one reported.
        listener.onItemClick(item)
    }

}

/**
 * Returns the tile width in pixels for the cell's column count, which defaults to 2.2 when unset.
 * Horizontal grids divide the width left after the gaps by the possibly fractional count; other
 * directions truncate the count to whole columns and use integer division.
 */
private fun getContainerWidth(
    availableWidth: Int,
    paddingDefault: Int,
    paddingCompact: Int,
    cell: ExploreImageCell
): Int {
    val columnsCount = cell.gridColumns ?: 2.2f
    val containerWidth = when (cell.gridDirection) {
        // With a width of 1080, default padding 45 and compact padding 36: 3 columns give
        // (1080-90-72)/3 = 306, and 2.2 gives (1080-45-72)/2.2 = 437. An unset count takes the
        // fractional branch because its null remainder is not zero.
        ExploreGridDirection.HORIZONTAL -> {
            // whole column counts get an edge gap on both sides, fractional ones show a peek of the next item
            ((if (cell.gridColumns?.rem(1) == 0f) {
                (availableWidth - (paddingDefault * 2) - ((columnsCount - 1) * paddingCompact)).toDouble()
            } else {
                (availableWidth - (paddingDefault) - ((ceil(columnsCount).toInt() - 1) * paddingCompact)).toDouble()
            }) / columnsCount).toInt()
        }

        else -> {
            // Here 2.2 truncates to 2, so the same example gives (1080-(90+36))/2 = 477.
            val columns = columnsCount.toInt()
            (availableWidth - (paddingDefault * 2 + (columns - 1) * paddingCompact)) / columns
        }
    }
    return containerWidth
}
