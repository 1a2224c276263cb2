/*
 * Builds the adapter delegate that draws a before/after photo comparison card for each
 * HomeProgressionImageCell in a list of Cell items. The item matcher runs before binding and
 * stores the list size in the captured itemCount. Bind reads that value to pick the image ratios
 * and to decide whether the card gets a right margin. Bind then loads both check-in photos with
 * Glide, formats the two dates through getDisplayDate, styles the day-difference label, and
 * attaches a click listener built from interactionListener and the holder.
 */
package com.seltafen.fitness.modules.progress.adapter.delegate

import android.graphics.Bitmap
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.progress.ProgressUtils
import com.seltafen.fitness.modules.progress.adapter.HomeProgressComparisonImageAdapter
import com.seltafen.fitness.modules.progress.cell.HomeProgressionImageCell
import com.seltafen.fitness.support.extension.dipToPixels
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.signature.ObjectKey
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer
import kotlinx.android.synthetic.main.cell_home_progress_image_comparison.view.*

fun homeProgressionComparisonImageDelegate(
    interactionListener: HomeProgressComparisonImageAdapter.ComparisonInteractionListener
): AdapterDelegate<List<Cell>> {
    // Filled in by the item matcher so binding can tell the list size
    var itemCount = 0
    return adapterDelegateLayoutContainer<HomeProgressionImageCell, Cell>(
        R.layout.cell_home_progress_image_comparison, { item, items, _ ->
            itemCount = items.size
            item is HomeProgressionImageCell
        }) {
            // Returns null when there is no stored image data, so no thumbnail request is chained.
            // Otherwise the thumbnail loads whatever ImageCompressionUtil.decode yields for that
            // data.
            fun getRequestBuilder(view: ImageView, path: String?): RequestBuilder<Bitmap>? {
                return if (path == null) null else
                    Glide.with(view).asBitmap().load(ImageCompressionUtil.decode(path))
            }

            // Both dates are parsed as yyyyMMdd and split into a day number on the first line and
            // month and year on the second, and only the day part is styled. If formatDate returns
            // null, that part becomes empty, so an unparsable date leaves both spans on the empty
            // range 0 to 0.
            fun getDisplayDate(
                holder: AdapterDelegateLayoutContainerViewHolder<HomeProgressionImageCell>,
                firstDate: String?,
                lastDate: String?
            ): Pair<SpannableString, SpannableString> {
                val firstDay = DateHelper.formatDate("yyyyMMdd", "dd", firstDate) ?: ""
                val firstSpan = "$firstDay\n${DateHelper.formatDate(
                    "yyyyMMdd",
                    "MMM yyyy",
                    firstDate
                ) ?: ""}"

                val firstString = SpannableString(firstSpan)

                // The bold face is applied only when the font resolves, but the size span below is
                // set either way.
                ResourcesCompat.getFont(holder.context, R.font.montserratbold)?.run {
                    firstString.setSpan(
                        CustomTypefaceSpan("", this),
                        0,
                        firstDay.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
                // Span ends are exclusive, so for a two-character day the range 0 to 2 covers just
                // the digits and leaves the newline and the month line at normal size.
                firstString.setSpan(
                    RelativeSizeSpan(2.3f),
                    0,
                    firstDay.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )

                val lastDay = DateHelper.formatDate("yyyyMMdd", "dd", lastDate) ?: ""
                val lastSpan = "$lastDay\n${DateHelper.formatDate(
                    "yyyyMMdd",
                    "MMM yyyy",
                    lastDate
                ) ?: ""}"

                val lastString = SpannableString(lastSpan)
                ResourcesCompat.getFont(holder.context, R.font.montserratbold)?.run {
                    lastString.setSpan(
                        CustomTypefaceSpan("", this),
                        0,
                        lastDay.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )
                }
                lastString.setSpan(
                    RelativeSizeSpan(2.3f),
                    0,
                    lastDay.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                return Pair(firstString, lastString)
            }
            bind {
                val holder = this
                with(holder.itemView) {
                    val firstImageModel = holder.item.imageModel.firstCheckInPhoto
                    val lastImageModel = holder.item.imageModel.lastCheckInPhoto
                    val screenWidth = getScreenWidth()

                    // A single card gets slightly wider image ratios
                    if (itemCount == 1) {
                        // Each run block skips silently when the params are null or are not
                        // ConstraintLayout params. The two branches differ only in 2.1 versus 2.2
                        // in the ratio string.
                        iv_before.layoutParams?.run {
                            val params = this
                            if (params is ConstraintLayout.LayoutParams) {
                                params.dimensionRatio = "H,1:2.1"
                            }
                        }
                        iv_after.layoutParams?.run {
                            val params = this
                            if (params is ConstraintLayout.LayoutParams) {
                                params.dimensionRatio = "H,1:2.1"
                            }
                        }
                    } else {
                        iv_before.layoutParams?.run {
                            val params = this
                            if (params is ConstraintLayout.LayoutParams) {
                                params.dimensionRatio = "H,1:2.2"
                            }
                        }
                        iv_after.layoutParams?.run {
                            val params = this
                            if (params is ConstraintLayout.LayoutParams) {
                                params.dimensionRatio = "H,1:2.2"
                            }
                        }
                    }


                    // Only the last card gets a right margin
                    with(cv_comparison.layoutParams as RecyclerView.LayoutParams)
                    {
                        // The left margin is always 8dp. With three items, positions 0 and 1 get a
                        // right margin of 0 and position 2 gets 8dp, so neighbouring cards are
                        // spaced by a single 8dp gap. The cast throws if the card's params are not
                        // RecyclerView.LayoutParams.
                        setMargins(
                            context.dipToPixels(8.0f),
                            0,
                            if (itemCount - 1 == holder.adapterPosition) context.dipToPixels(8.0f) else 0,
                            0
                        )
                    }


                    // Each card is 87% of the screen width, truncated: a 1080px screen gives
                    // 939px.
                    layoutParams.width=((0.87 * screenWidth).toInt())
                    // A photo counts as loaded only when photoData is non-null. Otherwise the main
                    // request gets an empty string instead of bestPath(), and the placeholder
                    // drawable is set.
                    val isFirstLoaded = firstImageModel.photoData != null
                    val isLastLoaded = lastImageModel.photoData != null

                    // The signature is keyed on the stored image data, so a cached bitmap is
                    // reused only while that data stays the same. The thumbnail shows the decoded
                    // stored data until the image from bestPath() arrives.
                    Glide.with(iv_before).asBitmap()
                        .signature(ObjectKey(firstImageModel.photoData?.imageData ?: ""))
                        .load(if (isFirstLoaded) firstImageModel.bestPath() else "")
                        .thumbnail(getRequestBuilder(iv_before, firstImageModel.photoData?.imageData))
                        .placeholder(R.drawable.ic_placeholder_big)
                        .into(iv_before)

                    Glide.with(iv_after).asBitmap()
                        .signature(ObjectKey(lastImageModel.photoData?.imageData ?: ""))
                        .load(if (isLastLoaded) lastImageModel.bestPath() else "")
                        .thumbnail(getRequestBuilder(iv_after, lastImageModel.photoData?.imageData))
                        .placeholder(R.drawable.ic_placeholder_big)
                        .into(iv_after)

                    val pair = getDisplayDate(
                        holder,
                        holder.item.imageModel.firstDate,
                        holder.item.imageModel.lastDate
                    )
                    tv_before.text = pair.first
                    tv_after.text = pair.second

                    // The last date is passed before the first, both as yyyyMMdd, and the result
                    // picks the wording from getProgressionDayDurationValue.
                    val dayCount = DateHelper.getDaysDifference(
                        holder.item.imageModel.lastDate,
                        holder.item.imageModel.firstDate,
                        "yyyyMMdd"
                    )

                    val prefix = ProgressUtils.getProgressionDayDurationValue(dayCount)
                    Visibility(true, tvDayDiff)
                    val string = SpannableString(prefix)
                    // The styled range runs from the first space up to, but not including, the
                    // last space: in a text "a 12 b" that is indices 1 to 4, the characters " 12".
                    // With no space the whole text is styled, and with exactly one space both
                    // indices match and the span is empty.
                    val firstSeparation =
                        if (prefix.indexOf(" ") == -1) 0 else prefix.indexOf(" ")
                    val secondSeparation =
                        if (prefix.lastIndexOf(" ") == -1) string.length else prefix.lastIndexOf(
                            " "
                        )

                    // Unlike in the date labels, the size span is also inside this block, so if
                    // the font fails to resolve the label gets neither bold nor enlargement.
                    ResourcesCompat.getFont(context, R.font.montserratbold)?.run {
                        string.setSpan(
                            CustomTypefaceSpan("", this),
                            firstSeparation, secondSeparation,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE
                        )
                        string.setSpan(
                            RelativeSizeSpan(1.153f),
                            firstSeparation, secondSeparation,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }
                    tvDayDiff.text = string

                    // A new listener is created on every bind and is given the holder rather than
                    // the item.
                    cv_comparison.setSafeOnClickListener(
                        HomeProgressionImageClickListener(
                            interactionListener,
                            holder
                        )
                    )
                }
            }
        }
}
