/*
 * Renders ExploreTextOverImageCell entries of a mixed Cell list as image cards with title,
 * subtitle and badges, sized from the screen width and the cell's grid settings. The `on`
 * predicate stores the full list size in a counter shared by every view holder of one delegate,
 * and adjustView reads it to give the last card a right edge margin. Each bind first resizes and
 * styles the card (width, margins, stroke, aspect ratio, corner shape, text gravity, overlay),
 * then fills the image, texts, schedule and lock badges and a tag chosen from the active plan or
 * the item. Clicks go to the listener passed in.
 */
package com.seltafen.fitness.explore.delegate

import android.content.res.ColorStateList
import android.text.Spannable
import android.text.SpannableString
import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.adapter.ExploreAdapter
import com.seltafen.fitness.explore.cell.ExploreTextOverImageCell
import com.seltafen.fitness.support.extension.PlaceHolderVariant
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.utils.ExploreUtil
import com.seltafen.repository.core.PlanRepository
import com.seltafen.repository.data.ExploreEntryType
import com.seltafen.repository.data.ExploreGridDirection
import com.seltafen.repository.data.ExploreImageShapeType
import com.seltafen.repository.data.ExploreTextAlignment
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer
import java.util.Locale
import kotlin.math.ceil

/**
 * Each call makes a new delegate with its own itemCount, so separate adapters do not share the
 * counter.
 */
fun exploreTextOverImageDelegate(listener: ExploreAdapter.ExploreCellClickListener): AdapterDelegate<List<Cell>> {
    // Written in the `on` predicate, which receives the whole list, so it holds the size of the
    // last list checked, not the number of text-over-image cells.
    var itemCount = 0
    return adapterDelegateLayoutContainer<ExploreTextOverImageCell, Cell>(
        R.layout.item_explore_text_over_image,
        on = { item, items, _ ->
            itemCount = items.size
            item is ExploreTextOverImageCell
        }
    ) {

        // These three values are read once when the view holder is created and reused for every
        // bind.
        val edgePadding = context.resources.getDimensionPixelSize(R.dimen.dimen_15)
        val itemSpacing = context.resources.getDimensionPixelSize(R.dimen.dimen_12)
        val screenWidth = getScreenWidth()

        // Whole column counts fill the screen between both edges; fractional counts
        // leave the last visible cell cut off at the right edge.
        fun getContainerWidth(): Int {
            // A null gridColumns falls back to 2.2 columns, which takes the fractional branch.
            // With screenWidth 1080, edgePadding 45 and itemSpacing 36: gridColumns 2 gives (1080
            // - 90 - 36) / 2 = 477, and 2.2 gives ceil 3, then (1080 - 45 - 72) / 2.2 = 437.7,
            // truncated to 437.
            val gridColumns = item.gridColumns ?: 2.2f
            val width = if (item.gridDirection == ExploreGridDirection.HORIZONTAL) {
                // `% 1 == 0f` treats values such as 3.0 as whole column counts, which subtract
                // padding at both edges instead of only the left one.
                if (item.gridColumns  != null && item.gridColumns!! % 1 == 0f) {
                    (screenWidth - (edgePadding * 2) - ((gridColumns-1) * itemSpacing)).toDouble()
                } else {
                    val ceil = ceil(gridColumns).toInt()
                    (screenWidth - (edgePadding) - ((ceil - 1) * itemSpacing)).toDouble()
                }.div(gridColumns)
            } else (screenWidth - ((edgePadding * 2)+ (itemSpacing * (gridColumns.toInt().minus(1))))) / gridColumns.toInt()
            return width.toInt()
        }

        // Runs on every bind, so a recycled view gets all of its size and style values set again
        // for the new item.
        fun adjustView() {
            val width = getContainerWidth()
            // The new params replace the old ones, so the margins below must be set after this
            // assignment to reach the object in use.
            val layoutParam = ConstraintLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            itemView.findViewById<ConstraintLayout>(R.id.layout_parent).layoutParams = layoutParam
            (itemView.findViewById<ConstraintLayout>(R.id.layout_parent).layoutParams as ConstraintLayout.LayoutParams).setMargins(
                if (adapterPosition == 0) edgePadding else itemSpacing,
                edgePadding,
                if (itemCount - 1 == adapterPosition)  edgePadding else 0,
                itemSpacing
            )

            // A border is drawn when stroke is null or false. Only true sets its width to zero.
            if(item.stroke != true) {
                itemView.findViewById<ShapeableImageView>(R.id.iv_image).strokeWidth = itemView.context.resources.getDimensionPixelSize(R.dimen.border_1).toFloat()
                itemView.findViewById<ShapeableImageView>(R.id.iv_image).strokeColor =  ColorStateList.valueOf(getColor(R.color.blackalpha25))
            } else {
                itemView.findViewById<ShapeableImageView>(R.id.iv_image).strokeWidth = 0f
            }

            // The aspect value's string form is used as the ConstraintLayout dimension ratio. When
            // it is null, the ratio already on the view is left unchanged.
            item.imageAspect?.let {
                (itemView.findViewById<ShapeableImageView>(R.id.iv_image)
                    .layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = it.toString()
            }

            // Every branch rebuilds the shape from the current model, so a recycled view does not
            // keep the corners of an earlier item.
            when (item.imageType) {
                ExploreImageShapeType.ROUNDED -> {
                    val shp = itemView.findViewById<ShapeableImageView>(R.id.iv_image)
                        .shapeAppearanceModel
                        .toBuilder()
                        .setAllCorners(
                            CornerFamily.ROUNDED,
                            itemView.context.resources.getDimensionPixelSize(R.dimen.dimen_15)
                                .toFloat()
                        ).build()
                    itemView.findViewById<ShapeableImageView>(R.id.iv_image).shapeAppearanceModel = shp
                }
                // Uses a fixed absolute corner size of 50, not one taken from the view's size.
                ExploreImageShapeType.CIRCLE -> {
                    val shp = itemView.findViewById<ShapeableImageView>(R.id.iv_image)
                        .shapeAppearanceModel
                        .toBuilder()
                        .setAllCorners(CornerFamily.ROUNDED, 50f)
                        .build()
                    itemView.findViewById<ShapeableImageView>(R.id.iv_image).shapeAppearanceModel = shp
                }
                else -> {
                    val shp = itemView.findViewById<ShapeableImageView>(R.id.iv_image)
                        .shapeAppearanceModel
                        .toBuilder()
                        .setAllCornerSizes(0f)
                        .build()
                    itemView.findViewById<ShapeableImageView>(R.id.iv_image).shapeAppearanceModel = shp
                }
            }
            // Compared in lower case, so "Center" maps to Gravity.CENTER. LEFT, null and unknown
            // values all fall back to START.
            val textAlignment = item.textAlignment?.lowercase(Locale.ROOT)

            val gravity = when (textAlignment) {
                ExploreTextAlignment.CENTER.name.lowercase(Locale.ROOT) -> Gravity.CENTER
                ExploreTextAlignment.RIGHT.name.lowercase(Locale.ROOT) -> Gravity.END
                else -> Gravity.START
            }
            itemView.findViewById<AppCompatTextView>(R.id.tv_title).gravity = gravity
            itemView.findViewById<AppCompatTextView>(R.id.tv_sub_title).gravity = gravity

            // A null showOverlay counts as false.
            Visibility(
                item.showOverlay == true,
                itemView.findViewById(R.id.iv_overlay)
            )

        }


        bind {
            // Sizing runs before the content is set, using the item that is now bound.
            adjustView()
            (itemView.findViewById<ShapeableImageView>(R.id.iv_image) as AppCompatImageView).loadImage(
                item.imageUrl,
                PlaceHolderVariant.BIG,
                PlaceHolderVariant.BIG
            )
            itemView.findViewById<AppCompatTextView>(R.id.tv_title).text = item.textTitle
            Visibility(
                item.textSubTitle != null,
                itemView.findViewById(R.id.tv_sub_title)
            )
            itemView.findViewById<AppCompatTextView>(R.id.tv_sub_title).apply {
                // Leading number of the subtitle (text before the first space) is shown in semibold
                val spannable = SpannableString(item.textSubTitle ?: "")
                // For "12 min" the first space is at index 2, giving "12". With no space the range
                // is 0..0 and the empty text yields no number, so no span is added.
                val intSequence = spannable.subSequence(
                    0, if (spannable.indexOf(" ") != -1) spannable.indexOf(" ") else 0
                )
                // If the font cannot be loaded, both the number span and the prefix span below are
                // skipped.
                val fontFace =
                    ResourcesCompat.getFont(ExploreUtil.app, R.font.montserratsemibold)
                intSequence.toString()
                    .toIntOrNull()?.let { number ->
                        if (fontFace != null) {
                            // Searches for the parsed number, so "05 min" parses to 5 and only the
                            // "5" at index 1 is made semibold.
                            spannable.indexOf(number.toString()).let {
                                if (it != -1) {
                                    spannable.setSpan(
                                        CustomTypefaceSpan("", fontFace),
                                        it,
                                        it + number.toString().length,
                                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                                    )
                                }
                            }
                        }
                    }
                // A subtitle that starts with this string resource gets its prefix made semibold.
                // Since startsWith has passed, indexOf returns 0.
                val min = getString(R.string.stats_duration_less_than_min)
                if (spannable.startsWith(min)) {
                    if (fontFace != null) {
                        spannable.indexOf(min).let {
                            if (it != -1) {
                                spannable.setSpan(
                                    CustomTypefaceSpan("", fontFace),
                                    it,
                                    it + min.length,
                                    Spannable.SPAN_INCLUSIVE_INCLUSIVE
                                )
                            }
                        }
                    }
                }
                text = spannable
            }

            if (!item.schTag.isNullOrEmpty()) {
                Visibility(true, itemView.findViewById(R.id.layoutScheduleTag))
                // Clones the tag container's constraints so tvScheduleTag can be limited to 70% of
                // the container width.
                val constraintSet = ConstraintSet()
                constraintSet.clone(itemView.findViewById<ConstraintLayout>(R.id.layoutScheduleTag))
                constraintSet.constrainPercentWidth(R.id.tvScheduleTag, 0.7f)
                constraintSet.applyTo(itemView.findViewById(R.id.layoutScheduleTag))
                itemView.findViewById<AppCompatTextView>(R.id.tvScheduleTag).text =
                    item.schTag
            } else {
                Visibility(false, itemView.findViewById(R.id.layoutScheduleTag))
            }
            // Non-lockable items always hide the lock, whatever isLocked says.
            if (item.isLockable) {
                Visibility(item.isLocked, itemView.findViewById(R.id.ivLock))
            } else {
                Visibility(false, itemView.findViewById(R.id.ivLock))
            }
            // The tag is cleared on every bind, because the check before item.tag tests whether
            // this text is still empty.
            Visibility(false, itemView.findViewById(R.id.tvTag))
            itemView.findViewById<AppCompatTextView>(R.id.tvTag).text = ""
            if (item.type == ExploreEntryType.SCHEDULES.value) {
                // The first value of the pair is matched as the active program id and the second
                // value's id as the scheduled one. If both match, "scheduled" wins because it is
                // written last.
                PlanRepository.getActivePlan()?.getActiveMaster()?.let { activeMasterProgram ->
                    if (item.exploreId == activeMasterProgram.first) {
                        Visibility(true, itemView.findViewById(R.id.tvTag))
                        itemView.findViewById<AppCompatTextView>(R.id.tvTag).text =
                            getString(R.string.activeTag)
                    }
                    if (item.exploreId == activeMasterProgram.second?.id) {
                        Visibility(true, itemView.findViewById(R.id.tvTag))
                        itemView.findViewById<AppCompatTextView>(R.id.tvTag).text =
                            getString(R.string.scheduledTag)
                    }
                }
            }
            // Only this type value is lowercased with the default locale, while the SCHEDULES
            // check above compares the raw value.
            if (item.type == ExploreEntryType.MEAL_SCHEDULE.value.lowercase(Locale.getDefault())) {
                PlanRepository.getActivePlan()?.getActiveMealMaster()?.let { activeMasterProgram ->
                    if (item.exploreId == activeMasterProgram.first) {
                        Visibility(true, itemView.findViewById(R.id.tvTag))
                        itemView.findViewById<AppCompatTextView>(R.id.tvTag).text =
                            getString(R.string.activeTag)
                    }
                    if (item.exploreId == activeMasterProgram.second?.id) {
                        Visibility(true, itemView.findViewById(R.id.tvTag))
                        itemView.findViewById<AppCompatTextView>(R.id.tvTag).text =
                            getString(R.string.scheduledTag)
                    }
                }
            }
            // The item's own tag is used only when no plan label was set above.
            if (!item.tag.isNullOrEmpty() && itemView.findViewById<AppCompatTextView>(R.id.tvTag).text.isEmpty()) {
                Visibility(true, itemView.findViewById(R.id.tvTag))
                itemView.findViewById<AppCompatTextView>(R.id.tvTag).text = item.tag
            }

            // The lambda reads item when the click happens, so it reports the cell bound to the
            // view at that time.
            itemView.setSafeOnClickListener {
                listener.onItemClick(item)
            }
        }

    }
}
