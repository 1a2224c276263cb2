/*
 * Builds a RecyclerView adapter delegate that shows a HomeProgressionSingleImageCell as a
 * before/after comparison card. Only the before photo is loaded; the after slot holds a
 * placeholder drawable. The list size is captured during the view-type check and read later in
 * bind, so this one counter decides the card's width, its image aspect ratio and its trailing
 * margin. Bind loads the before photo with Glide from its best path, uses inline image data
 * decoded by ImageCompressionUtil as a quick thumbnail, and shows the first date as a large bold
 * day above the month and year.
 */
package com.seltafen.fitness.modules.progress.adapter.delegate

import android.graphics.Bitmap
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.progress.cell.HomeProgressionSingleImageCell
import com.seltafen.fitness.support.extension.dipToPixels
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.CheckInImageType
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.signature.ObjectKey
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

/**
 * The counter is shared by every holder this delegate creates, so it holds the list size from the
 * latest view-type match, not the size when a holder was made.
 */
fun homeProgressionComparisonSingleImageDelegate(): AdapterDelegate<List<Cell>> {
    // Size of the list, recorded while matching view types
    var itemCount = 0
    return adapterDelegateLayoutContainer<HomeProgressionSingleImageCell, Cell>(
        R.layout.cell_home_progress_single_image_comparison,
        on = { item, items, _ ->
            itemCount = items.size
            item is HomeProgressionSingleImageCell
        }
    ) {

        // Returns null when there is no inline data, which leaves the thumbnail call in bind
        // without a preview request; otherwise the decoded data is loaded as a bitmap.
        fun getRequestBuilder(imageView: ImageView, imageData: String?): RequestBuilder<Bitmap>? {
            return imageData?.let { data ->
                Glide.with(imageView).asBitmap()
                    .load(ImageCompressionUtil.decode(data))
            }
        }

        // Expects a yyyyMMdd string; when formatting yields null that part becomes empty, and the
        // spans below then cover nothing.
        fun getDisplayDate(date: String?): SpannableString {
            val day = DateHelper.formatDate(
                "yyyyMMdd", "dd",
                date
            ) ?: ""
            val month = DateHelper.formatDate(
                "yyyyMMdd", "MMM yyyy",
                date
            ) ?: ""
            val text =
                SpannableString(day + "\n" + month)
            val typeface = ResourcesCompat.getFont(
                context,
                R.font.montserratbold
            )

            typeface?.let {
                text.setSpan(
                    CustomTypefaceSpan("", it),
                    0,
                    day.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }

            // Both spans cover only indices 0 until day.length, so a two-character day is bold and
            // 2.3 times larger while the newline and the month keep the default style.
            text.setSpan(
                RelativeSizeSpan(2.3f),
                0,
                day.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )

            return text
        }

        // Width from the layout, kept so a lone card can go back to it on a recycled holder.
        val layoutWidth = itemView.layoutParams.width

        bind {
            val photoModel = item.imageModel.firstCheckInPhoto
            val width = getScreenWidth()
            // Both branches set the ratio explicitly, so a recycled holder never keeps the value
            // from the other case.
            if (itemCount == 1) {
                (itemView.findViewById<AppCompatImageView>(R.id.iv_before).layoutParams as? ConstraintLayout.LayoutParams)?.dimensionRatio =
                    "H,1:2.1"
                (itemView.findViewById<AppCompatImageView>(R.id.iv_after).layoutParams as? ConstraintLayout.LayoutParams)?.dimensionRatio =
                    "H,1:2.1"
            } else {
                (itemView.findViewById<AppCompatImageView>(R.id.iv_before).layoutParams as? ConstraintLayout.LayoutParams)?.dimensionRatio =
                    "H,1:2.2"
                (itemView.findViewById<AppCompatImageView>(R.id.iv_after).layoutParams as? ConstraintLayout.LayoutParams)?.dimensionRatio =
                    "H,1:2.2"
            }

            (itemView.findViewById<CardView>(R.id.cv_comparison).layoutParams as RecyclerView.LayoutParams).setMargins(
                itemView.context.dipToPixels(8f),
                0,
                if (itemCount - 1 == adapterPosition) itemView.context.dipToPixels(8f) else 0,
                0
            )
            // The end margin set above is 8dp only at the last position, which closes the row.
            // With more than one item the card takes 87 percent of the screen width, so 1080 px
            // gives 939 px after truncation; otherwise the layout's own width is restored.
            if (itemCount > 1)
                itemView.layoutParams.width =
                    (width * .87).toInt()
            else
                itemView.layoutParams.width = layoutWidth

            // The signature ties the cached result to the inline image data, so a changed
            // thumbnail payload for the same path does not reuse the cached bitmap.
            Glide.with(itemView.findViewById<AppCompatImageView>(R.id.iv_before))
                .asBitmap()
                .signature(ObjectKey(photoModel.photoData?.imageData.orEmpty())).load(
                    photoModel.bestPath()
                )
                .thumbnail(
                    photoModel.photoData?.let {
                        getRequestBuilder(
                            itemView.findViewById<AppCompatImageView>(
                                R.id.iv_before
                            ),
                            it.imageData
                        )
                    }
                )
                .placeholder(R.drawable.ic_placeholder_big)
                .into(itemView.findViewById<AppCompatImageView>(R.id.iv_before))
            itemView.findViewById<AppCompatTextView>(R.id.tv_before).text = getDisplayDate(item.imageModel.firstDate)
            // The after slot never loads a photo; it shows a placeholder chosen by whether the
            // before photo is a side shot.
            itemView.findViewById<AppCompatImageView>(R.id.iv_after)
                .setImageResource(if (photoModel.imageType == CheckInImageType.SIDE) R.drawable.ic_comparison_placeholder_side else R.drawable.ic_comparison_placeholder)
        }
    }
}
