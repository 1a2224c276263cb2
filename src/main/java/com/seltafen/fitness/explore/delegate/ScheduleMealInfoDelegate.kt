/*
 * Builds the adapter delegate for meal rows in a schedule detail list. The delegate handles only
 * ScheduleMealInfoCell items. On each bind it loads the icon, toggles the lock and the day title,
 * and styles the text with the configured meal colour and font. A click on the row reports the
 * bound cell to the listener supplied by the caller.
 */
package com.seltafen.fitness.explore.delegate

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.adapter.ScheduleDetailAdapter
import com.seltafen.fitness.explore.cell.ScheduleMealInfoCell
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.extension.toNumberBold
import com.seltafen.fitness.utils.ExploreUtil
import com.seltafen.repository.util.ConfigUtils
import com.google.android.material.imageview.ShapeableImageView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

fun scheduleMealInfoDelegate(onInteractionListener: ScheduleDetailAdapter.ScheduleDetailInteractionListener): AdapterDelegate<List<Cell>> {
    var itemCount = 0
    return adapterDelegateLayoutContainer<ScheduleMealInfoCell, Cell>(
        R.layout.item_schedule_workout_info,
        { item, items, _ ->
            itemCount = items.size
            // Only ScheduleMealInfoCell items are claimed, so other Cell types fall through to
            // other delegates.
            item is ScheduleMealInfoCell
        }
    ) {
        bind {
            with(itemView) {
                findViewById<ShapeableImageView>(R.id.ivIcon).loadImage(item.imageUrl)
                // The lock icon shows only when the item is locked.
                Visibility(item.isLock, findViewById<AppCompatImageView>(R.id.ivLock))
                // A null or empty day title hides the view. Its text is still set to the trimmed
                // value, or null.
                Visibility(!item.dayTitle.isNullOrEmpty(), findViewById<AppCompatTextView>(R.id.tvDayTitle))
                findViewById<AppCompatTextView>(R.id.tvDayTitle).text = item.dayTitle?.trim()
                findViewById<AppCompatTextView>(R.id.tvDayTitle).setTextColor(ConfigUtils.getMealColor())
                findViewById<AppCompatTextView>(R.id.tvTitle).text = item.title
                // The font is looked up on every bind through the application context held by
                // ExploreUtil.
                val typeface = ResourcesCompat.getFont(
                    ExploreUtil.app,
                    R.font.montserratsemibold
                )
                // Numbers in the subtitle are bolded when the font is available
                findViewById<AppCompatTextView>(R.id.tvSubTitle).text =
                    typeface?.let { item.subTitle?.toNumberBold(it) }
                        ?: item.subTitle
                // The lambda reads item when the click happens, so it reports the cell bound at
                // that moment.
                setSafeOnClickListener {
                    onInteractionListener.onMealClicked(item)
                }
            }
        }
    }
}
