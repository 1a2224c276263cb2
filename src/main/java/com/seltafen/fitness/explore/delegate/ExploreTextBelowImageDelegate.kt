/*
 * Builds an adapter delegate that draws ExploreTextBelowImageCell items in a list of Cell, with an
 * image above a title and subtitle. The `on` predicate picks the cell type and records the list
 * size, the creation block reads the gap sizes and screen width once per view holder, and bind
 * sets the layout, image, text, bookmark, schedule tag and lock state. itemCount is shared by
 * every holder from this delegate: the predicate writes it and adjustView reads it to find the
 * last item. A bookmark tap flips the item's flag, redraws the icon through setupActions, then
 * calls the listener.
 */
package com.seltafen.fitness.explore.delegate

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Spannable
import android.text.SpannableString
import android.view.Gravity
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.adapter.ExploreAdapter
import com.seltafen.fitness.explore.cell.ExploreTextBelowImageCell
import com.seltafen.fitness.support.extension.PlaceHolderVariant
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.utils.ExploreUtil
import com.seltafen.repository.data.ExploreGridDirection
import com.seltafen.repository.data.ExploreImageShapeType
import com.seltafen.repository.data.ExploreTextAlignment
import com.google.android.material.shape.CornerFamily
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer
import kotlinx.android.synthetic.main.item_explore_text_below_image.view.*
import java.util.Locale
import kotlin.math.ceil

fun exploreTextBelowImageDelegate(
    listener: ExploreAdapter.ExploreCellClickListener,
): AdapterDelegate<List<Cell>> {

    // Size of the list most recently passed to the `on` predicate; adjustView compares it with
    // adapterPosition to give the last item an end margin.
    var itemCount = 0

    // Width of a single cell so that the configured number of columns fits the screen
    fun getContainerWidth(screenWidth: Int, edgeGap: Int, itemGap: Int ,cell: ExploreTextBelowImageCell): Int {
        // A null gridColumns falls back to a fractional count, so one cell is left partly visible.
        val gridColumn = cell.gridColumns ?: 2.2f
        // With gridColumns null and screenWidth 1080, edgeGap 45, itemGap 36, horizontal takes the
        // fractional branch: (1080 - 45 - 36*2) / 2.2 = 437. A whole count such as 3 subtracts
        // both edge gaps: (1080 - 90 - 72) / 3 = 306. Vertical truncates 2.2 to 2 and uses integer
        // division: (1080 - 90 - 36) / 2 = 477.
        return if (cell.gridDirection == ExploreGridDirection.HORIZONTAL) {
            ((if (cell.gridColumns?.rem(1) == 0f) ((screenWidth - edgeGap * 2) - (itemGap * (gridColumn - 1))).toDouble() else (screenWidth - edgeGap - (itemGap * (ceil(
            gridColumn).toInt() - 1))).toDouble()) / gridColumn).toInt()
        } else {
            ((screenWidth - (edgeGap * 2) - (itemGap * (gridColumn.toInt() - 1))) / gridColumn.toInt()).toInt()
        }
    }

    fun AdapterDelegateLayoutContainerViewHolder<ExploreTextBelowImageCell>.adjustView(
        edgeGap: Int,
        itemGap: Int,
        screenWidth: Int, listener: ExploreAdapter.ExploreCellClickListener
    ) {
        // New params are set on every bind, so a recycled holder gets the width for its current
        // item.
        itemView.layout_parent.layoutParams = ConstraintLayout.LayoutParams(getContainerWidth(screenWidth,
            edgeGap,
            itemGap,
            item),ViewGroup.LayoutParams.WRAP_CONTENT)

        // Start margin is edgeGap only at position 0, end margin is edgeGap only at the last
        // position, top is always edgeGap and bottom is itemGap.
        val layoutParams = itemView.layout_parent.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.setMargins(
            if(adapterPosition == 0) edgeGap else itemGap,
            edgeGap,
            if(itemCount - 1 == adapterPosition) edgeGap else 0,
            itemGap)


        // stroke is nullable and null counts as no stroke; the else branch resets the width a
        // recycled view may still carry.
        if(item.stroke==true) {
            itemView.iv_image.strokeWidth =
                itemView.context.resources.getDimensionPixelSize(R.dimen.border_1).toFloat()
            itemView.iv_image.strokeColor =
                ColorStateList.valueOf(getColor(R.color.blackalpha25))
        } else  itemView.iv_image.strokeWidth = 0f

        // The ratio goes to ConstraintLayout through toString, so its text form must be one
        // dimensionRatio accepts.
        item.imageAspect?.let {aspectRatio->
            val layoutParams = itemView.iv_image.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.dimensionRatio = aspectRatio.toString()

        }
        // Each branch rebuilds from the current model, so only corner settings change; ROUNDED
        // uses the dimen_15 radius, CIRCLE a fixed 50f, and null or other types get square
        // corners.
        itemView.iv_image.shapeAppearanceModel = when (item.imageType) {
            ExploreImageShapeType.ROUNDED -> {
                itemView.iv_image.shapeAppearanceModel.toBuilder()
                    .setAllCorners(
                        CornerFamily.ROUNDED,
                        itemView.context.resources.getDimensionPixelSize(R.dimen.dimen_15)
                            .toFloat()
                    )
                    .build()
            }
            ExploreImageShapeType.CIRCLE -> {
                itemView.iv_image.shapeAppearanceModel.toBuilder()
                    .setAllCorners(CornerFamily.ROUNDED, 50f)
                    .build()
            }
            else -> {
                itemView.iv_image.shapeAppearanceModel.toBuilder()
                    .setAllCornerSizes(0f)
                    .build()
            }
        }

        // Compared in lower case against the enum names, so any casing matches; RIGHT maps to END,
        // and null or unknown values fall back to START.
        val textAlignment = when ((item.textAlignment?.toLowerCase(Locale.ROOT))) {
            ExploreTextAlignment.CENTER.name.toLowerCase(Locale.ROOT) -> Gravity.CENTER
            ExploreTextAlignment.RIGHT.name.toLowerCase(Locale.ROOT) -> Gravity.END
            else -> Gravity.START
        }
        itemView.tv_title.gravity = textAlignment
        itemView.tv_sub_title.gravity = textAlignment
        Visibility(item.isBookmarkAllowed, itemView.iv_bookmark)
        // A tap anywhere on the cell reports the whole item.
        itemView.setSafeOnClickListener { listener.onItemClick(item) }
    }

    // Chooses the bookmark icon from item.isBookmarked; it runs on bind and again after each
    // toggle.
    fun AdapterDelegateLayoutContainerViewHolder<ExploreTextBelowImageCell>.setupActions() {
        itemView.iv_bookmark.setImageDrawable(
            if (item.isBookmarked) ContextCompat.getDrawable(itemView.context, R.drawable.ic_explore_bookmarked) else ContextCompat.getDrawable(itemView.context, R.drawable.ic_explore_bookmark))
    }


    // The predicate runs for matching and non-matching items alike, so itemCount is refreshed even
    // when it returns false.
    return adapterDelegateLayoutContainer<ExploreTextBelowImageCell, Cell>(R.layout.item_explore_text_below_image,
        on =
        { item, items, _ ->
            itemCount = items.size
            item is ExploreTextBelowImageCell
        }) {
        // Read once when the holder is created and reused on every bind.
        val edgeGap = context.resources.getDimensionPixelSize(R.dimen.dimen_15)
        val itemGap = context.resources.getDimensionPixelSize(R.dimen.dimen_12)
        val screenWidth = getScreenWidth()

        bind {
           adjustView(edgeGap,itemGap,screenWidth,listener)

            itemView.tv_title.text = item.textTitle

            // A colour stands in only when there is no URL and altColor is set; any '#' is removed
            // and one added back, so "FF0000" and "#FF0000" give the same colour.
            if(item.imageUrl.isNullOrEmpty() && (!item.altColor.isNullOrEmpty())){
                itemView.iv_image.setImageDrawable(ColorDrawable(Color.parseColor("#${item.altColor?.replace("#", "")}")))
            }else{
                itemView.iv_image.loadImage(
                    item.imageUrl, PlaceHolderVariant.BIG,
                    PlaceHolderVariant.BIG
                )
            }

            // An empty subtitle still shows the view; only null hides it.
            Visibility(item.textSubTitle != null, itemView.tv_sub_title)
            val sb = SpannableString(item.textSubTitle ?: "")

            // Takes the text before the first space, e.g. "12 min" gives "12"; with no space the
            // range is empty, so toIntOrNull returns null.
            val txt = sb.subSequence(0,  if (sb.indexOf(" ") != -1) sb.indexOf(" ") else 0).toString()
            val semiBoldFont = ExploreUtil.app.let {
                ResourcesCompat.getFont(it, R.font.montserratsemibold)
            }

            // A leading number in the subtitle is shown in the semibold font
            txt.toIntOrNull()?.let { minuteNumber->
                semiBoldFont?.let {
                    // The search uses the parsed number, so "012 min" becomes 12 and the span
                    // starts at index 1 instead of 0.
                    val start = sb.indexOf(minuteNumber.toString())
                    if (start != -1)
                    {   sb.setSpan(CustomTypefaceSpan("", it), start,start+ minuteNumber.toString().length,Spannable.SPAN_INCLUSIVE_INCLUSIVE )}
                }
            }

            val text = getString(R.string.stats_duration_less_than_min)
            // This check is case-sensitive. When it passes, start is 0.
            if(sb.startsWith(text,false)) {
                semiBoldFont?.let {
                    val start = sb.indexOf(text)
                    if (start != -1)
                    {   sb.setSpan(CustomTypefaceSpan("", it), start,start+ text.length,Spannable.SPAN_INCLUSIVE_INCLUSIVE )}
                }
            }

            itemView.tv_sub_title.text = sb
            setupActions()
            // The flag is changed on the item itself before the listener is told.
            itemView.iv_bookmark.setSafeOnClickListener {
                item.isBookmarked = !item.isBookmarked
                setupActions()
                listener.onItemBookmarkClicked(item)
            }
            // The tag text is limited to 70% of layoutScheduleTag's width, reapplied on each bind.
            if (!item.schTag.isNullOrEmpty()) {
                Visibility(true, itemView.layoutScheduleTag)
                val forecastConstraintSet = ConstraintSet()
                forecastConstraintSet.clone(itemView.layoutScheduleTag)
                forecastConstraintSet.constrainPercentWidth(
                    R.id.tvScheduleTag, 0.7f
                )
                forecastConstraintSet.applyTo(itemView.layoutScheduleTag)
                itemView.tvScheduleTag.text = item.schTag
            } else
                Visibility(false, itemView.layoutScheduleTag)

            // The lock icon shows only when the item is both lockable and locked.
            if (item.isLockable) {
                Visibility(item.isLocked, itemView.ivLock)
            } else {
                Visibility(false, itemView.ivLock)
            }

        }
    }
}
