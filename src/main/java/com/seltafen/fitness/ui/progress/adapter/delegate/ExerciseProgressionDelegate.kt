/*
 * Builds the list delegate that renders one exercise's progression card, either as a horizontally
 * scrolling card or as a full-width vertical row. The delegate's view-type check records the list
 * size, and each bind then calls adjustView for margins and sizing. It calls getValueSpan for the
 * latest value and its date, getChangeInValueSpan for the difference between the start and end
 * records, and setupBookmark for the bookmark icon. Both span builders read the cell's ExerciseMax
 * records and render the unit part of the text smaller, in a medium font. Clicks on the card and
 * on the bookmark are passed to the supplied listener.
 */
package com.seltafen.fitness.ui.progress.adapter.delegate

import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.progress.ProgressUtils
import com.seltafen.fitness.modules.progress.cell.ProgressionExerciseCell
import com.seltafen.fitness.modules.progress.model.ProgressionExerciseValueModel
import com.seltafen.fitness.modules.workout.utils.ExerciseType
import com.seltafen.fitness.support.extension.dipToPixels
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.setImageDrawableWithAnimation
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.extension.toDecimalOrIntString
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.getDrawableWithTheme
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.progress.adapter.ExerciseProgressionAdapter
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.data.ExerciseMax
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer
import kotlin.math.abs

/**
 * Returns a delegate for ProgressionExerciseCell items. isHorizontal selects the layout rules in
 * adjustView, and interactionListener receives card and bookmark clicks with the bound cell.
 */
fun exerciseProgressionDelegate(
    isHorizontal: Boolean,
    interactionListener: ExerciseProgressionAdapter.ExerciseInteractionListener
): AdapterDelegate<List<Cell>> {
    // Kept up to date by the view type check so the binding knows which position is last
    var itemCount = 0
    return adapterDelegateLayoutContainer<ProgressionExerciseCell, Cell>(
        R.layout.cell_home_progress_exercise,
        on = { item, items, _ ->
            itemCount = items.size
            item is ProgressionExerciseCell
        }
    ) {
        // Screen width is read once, when the holder is created, and reused on every later bind of
        // that holder.
        val screenWidth = getScreenWidth()
        val holder = this
        bind {
            val itemView = holder.itemView
            // Layout is adjusted on every bind, not once per holder, because the margins depend on
            // the holder's position and on the current itemCount.
            adjustView(isHorizontal, itemCount, screenWidth, holder, itemView)
            with(item) {
                itemView.findViewById<AppCompatTextView>(R.id.tv_title).text = exercise.exName
                // The !! requires the cell's typeValue map to contain an entry for the cell's own
                // type, or binding throws. Both span builders receive the same type and value
                // pair.
                val (valueText, dateText) = getValueSpan(
                    holder, exercise.type to exercise.typeValue[exercise.type]!!
                )
                itemView.findViewById<AppCompatTextView>(R.id.tv_value).text = valueText
                itemView.findViewById<AppCompatTextView>(R.id.tv_date).text = dateText

                val (changeText, durationText, isPositive) = getChangeInValueSpan(
                    holder, exercise.type to exercise.typeValue[exercise.type]!!
                )
                itemView.findViewById<AppCompatTextView>(R.id.tv_change_value).text = changeText
                itemView.findViewById<AppCompatTextView>(R.id.tv_duration).text = durationText

                // A null direction covers two cases. With no end record, changeText is empty and
                // resource 0 clears the arrow. With equal start and end amounts, the
                // no-progression icon is shown.
                if (isPositive != null) {
                    itemView.findViewById<AppCompatImageView>(R.id.iv_change_value)
                        .setImageDrawable(
                            if (isPositive) {
                                getDrawableWithTheme(
                                    itemView.context,
                                    com.seltafen.fitness.R.drawable.ic_up_arrow_full,
                                    com.seltafen.fitness.R.style.Custom_View_Theme_PositiveProgression
                                )
                            } else {
                                getDrawableWithTheme(
                                    itemView.context,
                                    com.seltafen.fitness.R.drawable.ic_down_arrow_full,
                                    com.seltafen.fitness.R.style.Custom_View_Theme_NegativeProgression
                                )
                            }
                        )
                } else {
                    itemView.findViewById<AppCompatImageView>(R.id.iv_change_value)
                        .setImageResource(if (changeText.isNotEmpty()) R.drawable.ic_no_progression else 0)
                }

                itemView.findViewById<CardView>(R.id.cv_exercise)
                    .setSafeOnClickListener { interactionListener.onExerciseClicked(this) }

                // The icon is drawn from the cell's current bookmark flag on every bind.
                setupBookmark(holder, itemView)
                // The listener is called before the flag flips, so it sees the state that was
                // shown before the tap. The icon is then redrawn from the new flag without a
                // rebind.
                itemView.findViewById<AppCompatImageView>(R.id.iv_bookmark).setSafeOnClickListener {
                    interactionListener.onBookmarkClicked(this)
                    item.exercise.isBookmarked = !item.exercise.isBookmarked
                    setupBookmark(holder, holder.itemView)
                }
            }
        }
    }
}

/**
 * Sets margins, width, title truncation and shadow for one card, depending on the orientation and
 * on whether the holder is at the first or last position.
 */
private fun adjustView(
    isHorizontal: Boolean,
    itemCount: Int,
    screenWidth: Int,
    holder: AdapterDelegateLayoutContainerViewHolder<ProgressionExerciseCell>,
    view: View
) {
    // Horizontal cards get an 8dp left margin and an 8dp right margin only at the last position,
    // so the gap between cards stays 8dp. Vertical rows get 8dp sides, plus 8dp on top only at
    // position 0 and 8dp at the bottom only at the last position. The casts hold only when the
    // card is the item's root view inside the RecyclerView.
    if (isHorizontal) {
        (view.findViewById<CardView>(R.id.cv_exercise).layoutParams as RecyclerView.LayoutParams).setMargins(
            view.context.dipToPixels(8f),
            0,
            if (itemCount - 1 == holder.adapterPosition) view.context.dipToPixels(8f) else 0,
            0
        )

        // With more than one card, each card is 85% of the screen width. For example, a 1080 px
        // screen gives 918 px. A single card matches the parent's width.
        if (itemCount > 1) {
            view.layoutParams.width = (screenWidth * 0.85).toInt()
        } else view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT

        view.findViewById<AppCompatTextView>(R.id.tv_title).maxLines = 1
        view.findViewById<AppCompatTextView>(R.id.tv_title).ellipsize = TextUtils.TruncateAt.END

        // Only the horizontal branch passes the bookmark icon to Visibility with false. The
        // vertical branch never touches it.
        Visibility(
            false,
            view.findViewById<AppCompatImageView>(R.id.iv_bookmark)
        )
    } else {
        (view.findViewById<CardView>(R.id.cv_exercise).layoutParams as RecyclerView.LayoutParams).setMargins(
            view.context.dipToPixels(8f),
            if (holder.adapterPosition == 0) view.context.dipToPixels(8f) else 0,
            view.context.dipToPixels(8f),
            if (holder.adapterPosition == itemCount - 1) view.context.dipToPixels(8f) else 0
        )

        view.findViewById<AppCompatTextView>(R.id.tv_title).maxLines = 1
        view.findViewById<AppCompatTextView>(R.id.tv_title).ellipsize = TextUtils.TruncateAt.END

        view.findViewById<CardView>(R.id.cv_exercise).layoutParams.height =
            ViewGroup.LayoutParams.WRAP_CONTENT
    }
    // outlineAmbientShadowColor and outlineSpotShadowColor exist only from API 28, so the
    // elevation and the shadow tint are set only on those devices.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        view.findViewById<CardView>(R.id.cv_exercise)
            .setCardElevation(view.resources.getDimension(R.dimen.margin_6))
        view.findViewById<CardView>(R.id.cv_exercise).apply {
            outlineAmbientShadowColor = ContextCompat.getColor(view.context, R.color.black_shadow)
            outlineSpotShadowColor = ContextCompat.getColor(view.context, R.color.black_shadow)
        }

    }
}

/**
 * Uses the same bookmark drawable, themed as bookmarked or not according to the cell's flag, and
 * swaps it in with an animation. If the themed drawable comes back null, the icon is left
 * unchanged.
 */
private fun setupBookmark(
    holder: AdapterDelegateLayoutContainerViewHolder<ProgressionExerciseCell>,
    view: View
) {
    if (holder.item.exercise.isBookmarked) {
        getDrawableWithTheme(
            holder.context,
            com.seltafen.fitness.ui.R.drawable.ic_bookmark,
            com.seltafen.fitness.ui.R.style.Custom_View_Theme_Bookmarked,
        )?.let {
            view.findViewById<AppCompatImageView>(
                R.id.iv_bookmark
            ).setImageDrawableWithAnimation(it)
        }
    } else {
        getDrawableWithTheme(
            holder.context,
            com.seltafen.fitness.ui.R.drawable.ic_bookmark,
            com.seltafen.fitness.ui.R.style.Custom_View_Theme_Bookmark,
        )?.let {
            view.findViewById<AppCompatImageView>(
                R.id.iv_bookmark
            ).setImageDrawableWithAnimation(it)
        }
    }
}


/**
 * Builds three results: the absolute difference between the start and end records as styled text,
 * the day span between their dates, and the direction. The direction is true for an increase,
 * false for a decrease, and null for no change or no end record.
 */
private fun getChangeInValueSpan(
    holder: AdapterDelegateLayoutContainerViewHolder<ProgressionExerciseCell>,
    pair: Pair<String, ProgressionExerciseValueModel>
): Triple<CharSequence, CharSequence, Boolean?> {

    // With only a start record there is nothing to compare, so empty texts and a null direction
    // are returned before the casts run.
    if (pair.second.endValue == null) return Triple("", "", null)
    // Both records must hold ExerciseMax values, or these casts throw.
    val firstValue = pair.second.startValue.second as ExerciseMax
    val secondValue = pair.second.endValue?.second as ExerciseMax

    val firstAmount: Double
    val secondAmount: Double
    val isPositive: Boolean?
    var changeInValue = if (pair.first == ExerciseType.REPS_W_WEIGHT.value) {
        firstAmount = localUnit(
            firstValue.maxWeight,
            "weight"
        )
        secondAmount = localUnit(
            secondValue.maxWeight,
            "weight"
        )
        val weightUnit = localUnit("weight")
        isPositive = if (secondAmount == firstAmount) {
            null
        } else {
            secondAmount > firstAmount
        }
        val changeValue = (abs(secondAmount - firstAmount)).toDecimalOrIntString(1)
        SpannableString(TextUtils.concat(changeValue, " ", weightUnit))
    } else if (pair.first == ExerciseType.REPS.value) {

        firstAmount = firstValue.maxReps.toDouble()
        secondAmount = secondValue.maxReps.toDouble()

        val repsUnit = holder.itemView.context.resources.getString(R.string.ex_reps)
        isPositive = if (secondAmount == firstAmount) {
            null
        } else {
            secondAmount > firstAmount
        }
        val changeValue = (abs(secondAmount - firstAmount)).toDecimalOrIntString(1)
        SpannableString(TextUtils.concat(changeValue, " ", repsUnit))
    } else {
        // Every type other than weighted reps and plain reps is treated as a duration here. The
        // absolute difference is truncated to an Int before being passed to the
        // minutes-and-seconds formatter.
        firstAmount = firstValue.maxDuration.toDouble()
        secondAmount = secondValue.maxDuration.toDouble()
        isPositive =
            if (secondAmount == firstAmount) {
                null
            } else {
                secondAmount > firstAmount
            }

        SpannableString(
            TextUtils.concat(
                ProgressUtils.getProgressMinSecString(abs(secondAmount - firstAmount).toInt()), ""
            )
        )
    }

    val mediumFont = ResourcesCompat.getFont(holder.itemView.context, R.font.montserratmedium)
    // Styling checks DURATION explicitly, so any other type that took the duration branch above is
    // styled by the space-based rule below.
    if (pair.first == ExerciseType.DURATION.value) {
        // Each space-separated token that is exactly m or s, in any case, gets one character
        // styled at the first place that letter appears in the whole text. indexOf gives -1 for a
        // missing letter, and the start check skips that case.
        changeInValue.split(" ").forEach { unit ->
            if (unit.equals("m", true) || unit.equals("s", true)) {
                val start = changeInValue.indexOf(unit)
                val end =
                    if (changeInValue.indexOf(unit) + 1 <= changeInValue.length) changeInValue.indexOf(
                        unit
                    ) + 1 else start
                if (start > -1) {
                    mediumFont?.let {
                        changeInValue.setSpan(
                            CustomTypefaceSpan("", it),
                            start,
                            end,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }
                    changeInValue.setSpan(
                        RelativeSizeSpan(0.75f),
                        start,
                        end,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }
    } else {
        // For weight and reps, everything from the first space to the end, which is the unit with
        // its leading space, gets the medium font and 75% size. For example, in "2.5 kg" the " kg"
        // part is styled. Text without a space is left plain.
        if (changeInValue.contains(" ")) {
            // If the font cannot be loaded, only the size span is applied.
            mediumFont?.let {
                changeInValue.setSpan(
                    CustomTypefaceSpan("", it),
                    changeInValue.indexOf(" "),
                    changeInValue.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }

            changeInValue.setSpan(
                RelativeSizeSpan(0.75f),
                changeInValue.indexOf(" "),
                changeInValue.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
    }

    // Dates are the first element of each record pair, parsed as yyyyMMdd. ProgressUtils turns the
    // day difference between the end and start dates into display text.
    val duration = ProgressUtils.getProgressionDayDurationValue(
        DateHelper.getDaysDifference(
            pair.second.endValue?.first,
            pair.second.startValue.first,
            "yyyyMMdd"
        )
    )

    return Triple(changeInValue, duration, isPositive)
}

/**
 * Returns the most recent value as styled text with its unit: the end record if one exists,
 * otherwise the start record. It also returns that record's date, reformatted from yyyyMMdd to
 * day, short month name and year.
 */
private fun getValueSpan(
    holder: AdapterDelegateLayoutContainerViewHolder<ProgressionExerciseCell>,
    pair: Pair<String, ProgressionExerciseValueModel>
): Pair<CharSequence, CharSequence> {
    val value =
        if (pair.second.endValue != null) pair.second.endValue?.second as ExerciseMax else pair.second.startValue.second as ExerciseMax
    // When formatDate returns null, the date text is an empty string.
    val date = DateHelper.formatDate(
        "yyyyMMdd",
        "dd MMM yyyy",
        if (pair.second.endValue != null) pair.second.endValue?.first as String else pair.second.startValue.first
    ) ?: ""

    // Weight is converted to the local unit and formatted with toDecimalOrIntString(1). Reps are
    // shown as a whole number followed by the reps string. Every other type uses the
    // minutes-and-seconds text.
    var valueInSpan = if (pair.first == ExerciseType.REPS_W_WEIGHT.value) {
        val maxWeight = localUnit(
            value.maxWeight,
            "weight"
        ).toDecimalOrIntString(1)
        val weightUnit = localUnit("weight")
        SpannableString(TextUtils.concat(maxWeight, " ", weightUnit))
    } else if (pair.first == ExerciseType.REPS.value) {
        val maxReps = value.maxReps.toString()
        val repsUnit = holder.itemView.context.resources.getString(R.string.ex_reps)
        SpannableString(TextUtils.concat(maxReps, " ", repsUnit))
    } else {
        SpannableString(
            TextUtils.concat(
                ProgressUtils.getProgressMinSecString(value.maxDuration), ""
            )
        )
    }

    val mediumFont = ResourcesCompat.getFont(holder.itemView.context, R.font.montserratmedium)
    // Unit styling follows the same token and first-space rules as getChangeInValueSpan, but
    // shrinks the units to 50% instead of 75%.
    if (pair.first == ExerciseType.DURATION.value) {
        valueInSpan.split(" ").forEach { unit ->
            if (unit.equals("m", true) || unit.equals("s", true)) {
                val start = valueInSpan.indexOf(unit)
                val end =
                    if (valueInSpan.indexOf(unit) + 1 <= valueInSpan.length) valueInSpan.indexOf(
                        unit
                    ) + 1 else start
                if (start > -1) {
                    mediumFont?.let {
                        valueInSpan.setSpan(
                            CustomTypefaceSpan("", it),
                            start,
                            end,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }
                    valueInSpan.setSpan(
                        RelativeSizeSpan(0.5f),
                        start,
                        end,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }
    } else {
        if (valueInSpan.contains(" ")) {
            mediumFont?.let {
                valueInSpan.setSpan(
                    CustomTypefaceSpan("", it),
                    valueInSpan.indexOf(" "),
                    valueInSpan.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }

            valueInSpan.setSpan(
                RelativeSizeSpan(0.5f),
                valueInSpan.indexOf(" "),
                valueInSpan.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
    }

    return valueInSpan to date
}
