/*
 * Renders a horizontal list of exercise progression cards, one per pair of exercise-type value and
 * progression model, and sends every card tap to a single callback. onBindViewHolder hands each
 * pair to TypeViewHolder.bind, which fills four text views from two helpers. getValueSpan yields
 * the latest value and its formatted date. getChangeInValueSpan yields the change between start
 * and end values, the elapsed days and a direction flag. The type string in each pair decides
 * whether weight, reps or duration is read, and both helpers shrink and restyle the unit after the
 * first space.
 */
package com.seltafen.fitness.ui.progress.adapter

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.progress.model.ProgressionExerciseValueModel
import com.seltafen.fitness.modules.workout.utils.ExerciseType
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.extension.toDecimalOrIntString
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.getDrawableWithTheme
import com.seltafen.fitness.ui.CustomTypefaceSpan
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.data.ExerciseMax
import kotlin.math.absoluteValue

@Deprecated("Not In Use")
@Suppress("DEPRECATION")
class ExerciseProgressionCardPagerAdapter(
    private val pageList: List<Pair<String, ProgressionExerciseValueModel>>,
    val interactionOnClick: () -> Unit
) : RecyclerView.Adapter<ExerciseProgressionCardPagerAdapter.TypeViewHolder>() {

    /**
     * Inflates the card layout without attaching it to the parent, because RecyclerView adds the
     * returned view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeViewHolder {
        val itemView =
            LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.cell_exercise_card_pager,
                    parent,
                    false
                )

        return TypeViewHolder(
            itemView
        )
    }
    override fun onBindViewHolder(holder: TypeViewHolder, position: Int) {
        holder.bind(pageList[position])
    }

    override fun getItemCount() = pageList.size

    /**
     * Caches no views, so each bind looks its text views up by id again.
     */
    inner class TypeViewHolder(val itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The pair's first element selects the measured quantity. The second element holds the
         * start value and an optional end value, each paired with a date.
         */
        fun bind(item : Pair<String, ProgressionExerciseValueModel>) {
             val (value, date) = getValueSpan(item)
            itemView.findViewById<AppCompatTextView>(R.id.tv_value).text = value
            itemView.findViewById<AppCompatTextView>(R.id.tv_date).text = date


            val (changeInValue, duration, isProgression) = getChangeInValueSpan(item)
            itemView.findViewById<AppCompatTextView>(R.id.tv_change_value).text = changeInValue
            itemView.findViewById<AppCompatTextView>(R.id.tv_duration).text = duration

            // A rise gets the up arrow with the positive theme and a fall gets the down arrow with
            // the negative theme. Equal values get ic_no_progression. With no end value the text
            // is empty and resource 0 clears the icon.
            isProgression?.let {  it ->
                itemView.findViewById<AppCompatTextView>(R.id.tv_change_value).setCompoundDrawablesWithIntrinsicBounds( if(it) itemView.context.getDrawableWithTheme(R.drawable.ic_up_arrow_full,R.style.Custom_View_Theme_PositiveProgression) else itemView.context.getDrawableWithTheme(
                    R.drawable.ic_down_arrow_full,R.style.Custom_View_Theme_NegativeProgression),null,null,null)
            } ?: itemView.findViewById<AppCompatTextView>(R.id.tv_change_value).setCompoundDrawablesWithIntrinsicBounds(if(changeInValue.isEmpty()) 0 else R.drawable.ic_no_progression,0,0,0)


            // Every card invokes the same callback, and no position is passed to it.
            itemView.setSafeOnClickListener {
                interactionOnClick()
            }

        }


        /**
         * Without an end value this returns empty text and no flag. Otherwise it builds the
         * absolute change followed by the unit, plus a plural day count.
         */
        private fun getChangeInValueSpan(item: Pair<String, ProgressionExerciseValueModel>): Triple<CharSequence, CharSequence, Boolean?> {
            if (item.second.endValue == null) return Triple("", "", null)

            // Both casts require the model values to be ExerciseMax; any other type throws
            // ClassCastException here.
            val startItem: ExerciseMax = item.second.startValue.second as ExerciseMax
            val endItem: ExerciseMax = item.second.endValue?.second as ExerciseMax

            var startValue = 0.0
            var endValue = 0.0
            // Weight values pass through localUnit with the "weight" key. Any type string other
            // than weight or reps falls to maxDuration, labelled with the seconds string.
            val valueUnit = when (item.first) {
                ExerciseType.REPS_W_WEIGHT.value -> {
                    startValue = localUnit(startItem.maxWeight, "weight")
                    endValue = localUnit(endItem.maxWeight, "weight")
                    localUnit("weight")
                }
                ExerciseType.REPS.value -> {
                    startValue = startItem.maxReps.toDouble()
                    endValue = endItem.maxReps.toDouble()
                    itemView.context.resources.getString(R.string.ex_reps)
                }
                else -> {
                    startValue = startItem.maxDuration.toDouble()
                    endValue = endItem.maxDuration.toDouble()
                    itemView.context.resources.getString(R.string.ex_sec)
                }
            }

            // The sign is dropped because direction is carried by the icon. For example, start 60
            // and end 62.5 give 2.5, which is formatted with a one-decimal argument and followed
            // by a space and the unit.
            val recordSetValue =
                "${((endValue - startValue).absoluteValue).toDecimalOrIntString(1)} $valueUnit"
            val spannableRecordSetValue = SpannableString(recordSetValue)
            val customFont: Typeface? = ResourcesCompat.getFont(itemView.context, R.font.montserratmedium)
            // Only the unit, from the first space to the end, gets the medium font. If the font
            // fails to load, the unit keeps the default typeface but is still shrunk to half size.
            customFont?.let { it ->
                spannableRecordSetValue.setSpan(
                    CustomTypefaceSpan("", it),
                    spannableRecordSetValue.indexOf(" "),
                    spannableRecordSetValue.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
            spannableRecordSetValue.setSpan(

                RelativeSizeSpan(0.5f), spannableRecordSetValue.indexOf(" "),
                spannableRecordSetValue.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )

            // Both dates are parsed as yyyyMMdd, and the end date is passed before the start date.
            val days = DateHelper.getDaysDifference(item.second.endValue?.first, item.second.startValue.first, "yyyyMMdd")

            // The count serves as both the plural selector and the format argument, so 14 picks
            // the matching plural form and fills in 14.
            val daysString = itemView.context.resources.getQuantityString(R.plurals.user_progress_in_days, days, days)

            // Third value is null when there was no change, otherwise whether the value went up
            return Triple(spannableRecordSetValue, daysString, if (endValue == startValue) null else endValue > startValue)
        }

        /**
         * Shows the end value when present and the start value otherwise. Its date is reformatted
         * from yyyyMMdd to dd MMM yyyy, and it becomes empty when formatDate returns null.
         */
        private fun getValueSpan(item: Pair<String, ProgressionExerciseValueModel>): Pair<CharSequence, CharSequence> {
            val exerciseMax: ExerciseMax = if(item.second.endValue != null) item.second.endValue?.second as ExerciseMax else item.second.startValue.second as ExerciseMax
            val date: String = DateHelper
                .formatDate("yyyyMMdd", "dd MMM yyyy", if(item.second.endValue != null) item.second.endValue?.first as String else item.second.startValue.first) ?: ""


            val valueUnit = when (item.first) {
                ExerciseType.REPS_W_WEIGHT.value -> {
                    Pair(localUnit(exerciseMax.maxWeight, "weight").toString(), localUnit("weight"))
                }
                ExerciseType.REPS.value -> {
                    Pair(exerciseMax.maxReps.toString(), itemView.context.resources.getString(R.string.ex_reps))
                }
                else -> {
                    Pair(exerciseMax.maxDuration.toString(), itemView.context.resources.getString(R.string.ex_sec))
                }
            }

            // The single space separates the number from the unit, and the spans below start at
            // that space.
            val valueSpan = SpannableString("${valueUnit.first} ${valueUnit.second}")

            val customFont: Typeface? = ResourcesCompat.getFont(itemView.context, R.font.montserratmedium)
            customFont?.let { it ->
                valueSpan.setSpan(
                    CustomTypefaceSpan("", it),
                    valueSpan.indexOf(" "),
                    valueSpan.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            }
            valueSpan.setSpan(
                RelativeSizeSpan(0.5f), valueSpan.indexOf(" "),
                valueSpan.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
            return Pair(valueSpan, date)
        }
    }
}
