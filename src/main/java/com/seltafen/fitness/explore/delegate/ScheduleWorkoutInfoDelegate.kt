/*
 * Builds the list-adapter delegate that binds a ScheduleWorkoutInfoCell into the
 * item_schedule_workout_info row. Binding first chooses the icon: the item's image URL if there is
 * one, otherwise a solid block in the main workout's alt_color, otherwise a small placeholder. It
 * then sets the lock icon and day title, builds a title span with a semibold font and an optional
 * "& N more" suffix, and formats the subtitle with toNumberBold. A row click passes the item to
 * the ScheduleDetailAdapter listener.
 */
package com.seltafen.fitness.explore.delegate

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import androidx.core.content.res.ResourcesCompat
import com.seltafen.fitness.R
import com.seltafen.fitness.explore.adapter.ScheduleDetailAdapter
import com.seltafen.fitness.explore.cell.ScheduleWorkoutInfoCell
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.extension.toNumberBold
import com.seltafen.fitness.utils.ExploreUtil
import com.seltafen.repository.util.ConfigUtils
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer
import kotlinx.android.synthetic.main.item_schedule_workout_info.view.*

fun scheduleWorkoutInfoDelegate(onInteractionListener: ScheduleDetailAdapter.ScheduleDetailInteractionListener) =
    adapterDelegateLayoutContainer<ScheduleWorkoutInfoCell, Cell>(R.layout.item_schedule_workout_info) {
        bind {
            itemView.apply {
                if (item.imageUrl.isNullOrEmpty()) {
                    val workout = item.scheduleWorkout
                    val main = workout?.main
                    val color = main?.alt_color
                    if (main != null && color != null) {
                        // Drops any image left from an earlier bind of this recycled view, so the
                        // colour block is not hidden under an old drawable.
                        ivIcon.setImageDrawable(null)
                        // Any '#' is stripped and then added back, so "FF8800" and "#FF8800" both
                        // reach parseColor as "#FF8800".
                        ivIcon.setBackgroundColor(Color.parseColor("#${color.replace("#", "")}"))
                    } else {
                        // Clears a colour that a previous bind may have set, so the placeholder
                        // does not sit on an old background.
                        ivIcon.setBackgroundColor(Color.TRANSPARENT)
                        ivIcon.setImageResource(R.drawable.ic_placeholder_small)
                    }
                } else {
                    ivIcon.loadImage(item.imageUrl)
                }

                Visibility(item.isLock, ivLock)

                Visibility(!item.dayTitle.isNullOrEmpty(), tvDayTitle)
                tvDayTitle.text = item.dayTitle?.trim()
                // The colour comes from ConfigUtils on every bind, not from the layout.
                tvDayTitle.setTextColor(ConfigUtils.getWorkoutColor())
                var ss: SpannableString
                // A missing or empty list of other workouts takes the plain branch; every
                // other case gets the "& N more" suffix.
                if (item.scheduleWorkout?.other.isNullOrEmpty()) {
                    ss = SpannableString(item.title)
                    // If getFont returns null, the let is skipped and the title keeps the view's
                    // default typeface.
                    ResourcesCompat.getFont(ExploreUtil.app, R.font.montserratsemibold)?.let { font ->
                        ss.setSpan(
                            CustomTypefaceSpan("", font),
                            0,
                            ss.length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }
                    tvTitle.text = ss
                } else {
                    val extra =
                        " & ${item.scheduleWorkout?.other?.size} ${itemView.context.getString(R.string.more)}"
                    ss = SpannableString(item.title?.plus(extra))
                    // The suffix is appended to the title, so its index is the title's length; for
                    // the title "Legs", end is 4 and the bold span covers characters 0 to 4.
                    val end = ss.indexOf(extra)
                    // Only the title itself is bold, the "& N more" suffix keeps the regular font
                    ResourcesCompat.getFont(ExploreUtil.app, R.font.montserratsemibold)?.let { font ->
                        ss.setSpan(
                            CustomTypefaceSpan("", font),
                            0,
                            end,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }
                    tvTitle.text = ss
                }

                // When the font loads, toNumberBold formats the subtitle with it; if the font or
                // the result is null, the plain subtitle is shown.
                tvSubTitle.text = ResourcesCompat.getFont(ExploreUtil.app, R.font.montserratsemibold)
                    ?.let { font -> item.subTitle?.toNumberBold(font) } ?: item.subTitle

                itemView.setSafeOnClickListener {
                    // The listener opens the workout, or the list when the day has other workouts.
                    onInteractionListener.onWorkoutClicked(item)
                }
            }
        }
    }
