/*
 * Builds a list-adapter delegate that shows favorite explore cells with a title, a styled
 * subtitle, an image, a bookmark toggle and a lock icon. Cells are claimed by type in the match
 * check, and the bind block fills the inflated layout from the cell. The subtitle is split on the
 * bullet string, and each piece's leading number (or a leading "< 1") is found again in the full
 * text and given a semibold font span. Taps on the bookmark change the bound cell itself before
 * the listener hears about them.
 */
package com.seltafen.fitness.explore.delegate

import android.text.Spannable
import android.text.SpannableString

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.seltafen.fitness.R
import com.seltafen.fitness.explore.adapter.ExploreFavoriteAdapter
import com.seltafen.fitness.explore.cell.ExploreFavoriteCell
import com.seltafen.fitness.support.extension.PlaceHolderVariant
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.fitness.utils.ExploreUtil
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer
import kotlinx.android.synthetic.main.item_explore_favorite_cell.view.*

fun exploreFavoriteDelegate(
    listener: ExploreFavoriteAdapter.ExploreCellClickListener, isLockState: Boolean
): AdapterDelegate<List<Cell>> {
    var itemCount = 0
    return adapterDelegateLayoutContainer<ExploreFavoriteCell, Cell>(
        R.layout.item_explore_favorite_cell,
        on = { item, items, _ ->
            itemCount = items.size
            item is ExploreFavoriteCell
        }
    ) {
        // Redraws only the bookmark: whether it is allowed and which icon to show both come from
        // the current item, so it is called on every bind and again after each toggle.
        fun showBookmark(holder: AdapterDelegateLayoutContainerViewHolder<ExploreFavoriteCell>) =
            holder.itemView.run {
                Visibility(holder.item.isBookmarkAllowed, ivBookmark)
                ivBookmark.setImageDrawable(
                    if (holder.item.isBookmarked) {
                        ContextCompat.getDrawable(
                            context, R.drawable.ic_explore_bookmarked
                        )
                    } else {
                        ContextCompat.getDrawable(
                            context, R.drawable.ic_fav_bookmark
                        )
                    })
            }

        bind {
            val holder = this@adapterDelegateLayoutContainer
            itemView.run {
                tvTitle.text = holder.item.title
                val ss = SpannableString(holder.item.subTitle)
                val split: List<String> =
                    ss.split(itemView.resources.getString(R.string.bullet))
                        .map { it.trim() }
                // Running offset in the full subtitle, so a piece that repeats earlier text is
                // searched for after the previous piece rather than at its first occurrence.
                var pieceStart = 0
                split.map { subTitle ->
                    val pieceIndex = ss.indexOf(subTitle, pieceStart).coerceAtLeast(pieceStart)
                    pieceStart = pieceIndex + subTitle.length
                    // Takes the text before the first space; a piece with no space gives an empty
                    // string, which cannot be parsed as a number, so the piece gets no number
                    // span.
                    val firstWord = subTitle.substring(
                        0, subTitle.indexOf(" ").takeIf { it != -1 } ?: 0
                    )
                    // Loaded from the application context for every piece; if it is null, both
                    // styling branches are skipped, so the non-null assertions below cannot fail.
                    val font =
                        ResourcesCompat.getFont(
                            ExploreUtil.app, R.font.montserratsemibold
                        )
                    // The search text comes from the parsed Int, so "05 min" searches for "5". The
                    // first match from this piece's position in the subtitle is styled.
                    firstWord.toIntOrNull()?.takeIf { font != null }?.let { value ->
                        val searchPattern =
                            value.toString()
                        val startIndex = ss.indexOf(searchPattern, pieceIndex)
                        if (startIndex != -1) {
                            ss.setSpan(CustomTypefaceSpan("", font!!),
                                startIndex,
                                startIndex + value.toString().length,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                        }
                    }

                    // Handles pieces such as "< 1 min", whose first word "<" is not a number. All
                    // three characters "< 1" get the font span.
                    takeIf { subTitle.startsWith("< 1") && font != null }?.let { v ->
                        val searchPattern = "< 1"
                        val startIndex = ss.indexOf(searchPattern, pieceIndex)
                        if (startIndex != -1) {
                            ss.setSpan(CustomTypefaceSpan("", font!!),
                                startIndex,
                                startIndex + 3,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                        }
                    }
                }


                // Set only after all spans are applied, so the view gets the fully styled text.
                tvSubTitle.text = ss

                showBookmark(holder)
                imageItem.loadImage(holder.item.imageUrl, PlaceHolderVariant.SMALL, PlaceHolderVariant.LOGO)
                // The item object is changed in place, so a later rebind of the same cell shows
                // the new state. The icon is refreshed before the listener is called.
                ivBookmark.setSafeOnClickListener {
                    holder.item.isBookmarked = !holder.item.isBookmarked
                    showBookmark(holder)
                    listener.onItemBookmarkClicked(holder.item)
                }
                setSafeOnClickListener { listener.onItemClick(holder.item) }
                // The lock flag comes from the delegate's constructor, so every cell made by this
                // delegate shows the same lock state.
                Visibility(isLockState, ivLock)
            }
        }
    }
}
