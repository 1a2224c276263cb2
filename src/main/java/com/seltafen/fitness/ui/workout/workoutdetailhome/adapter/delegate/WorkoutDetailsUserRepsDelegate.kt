/*
 * Renders one exercise entry of a workout detail list, together with the sets the user has logged
 * for it, inside a RecyclerView. The delegate claims every WorkoutUserRepCell item, inflates
 * workout_user_reps_delegate for it and passes each item to the view holder's bind. bind fills in
 * the name and image, then shows either the container of logged rows or an add button, depending
 * on the exercise type and on whether the matching list is empty. It then writes a summary line
 * and the add button's label. inflateLogs rebuilds the container's child rows on every bind. Taps
 * on the add button or on the rows container both go to the onClick callback given to the
 * delegate.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutUserRepCell
import com.seltafen.fitness.modules.workout.utils.ExerciseType
import com.seltafen.fitness.support.extension.PlaceHolderVariant
import com.seltafen.fitness.support.extension.addSeparator
import com.seltafen.fitness.support.extension.loadCircularImage
import com.seltafen.fitness.support.extension.roundToDecimalForth
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.utils.spanAbsSize
import com.seltafen.fitness.ui.utils.spanCustomTypeface
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.data.WorkoutSetType
import com.seltafen.repository.toberemoved.TAGS
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import java.util.Locale
import kotlin.math.max

/**
 * The click callback is not used here. It is passed into every view holder this delegate creates.
 */
class WorkoutDetailsUserRepsDelegate constructor(
    private val onClick: (WorkoutUserRepCell) -> Unit,
) : AbsListItemAdapterDelegate<WorkoutUserRepCell, Cell, WorkoutDetailsUserRepsDelegate.WorkoutUserRepsViewHolder>() {

    /**
     * Matching is done only by the item's runtime type, so the other list items and the position
     * are ignored.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is WorkoutUserRepCell
    }

    /**
     * attachToRoot is false because the RecyclerView attaches the holder's view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup): WorkoutUserRepsViewHolder {
        return WorkoutUserRepsViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.workout_user_reps_delegate, parent, false)
            , onClick
        )
    }

    /**
     * payloads are ignored, so every bind, partial or not, redraws the whole row from the cell.
     */
    override fun onBindViewHolder(
        item: WorkoutUserRepCell,
        holder: WorkoutUserRepsViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    /**
     * Views are looked up with findViewById on each bind and no references are cached. Because the
     * holder is recycled, every bind has to set each visibility and text again.
     */
    class WorkoutUserRepsViewHolder(
        itemView: View,
        private val onExerciseClick: (WorkoutUserRepCell) -> Unit,
    ) : RecyclerView.ViewHolder(itemView) {
        fun bind(cell: WorkoutUserRepCell) {
            with(itemView) {

                findViewById<AppCompatTextView>(R.id.tvExerciseType).text = cell.name
                loadCircularImage(
                    findViewById(R.id.ivWorkoutImage),
                    cell.thumbnail,
                    PlaceHolderVariant.SMALL,
                    PlaceHolderVariant.LOGO
                )

                // For REPS_W_WEIGHT and REPS, repsList decides between the logged rows and the add
                // button; for DURATION, durationList decides. For any other type neither view's
                // visibility is touched, so the recycled view keeps whatever state it last had.
                when (cell.exerciseType) {
                    ExerciseType.REPS_W_WEIGHT.value, ExerciseType.REPS.value -> {
                        if (cell.repsList.isNotEmpty()) {
                            findViewById<TextView>(R.id.addBtn).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.clUserRepsLayout).visibility =
                                View.VISIBLE
                            // this@with is the itemView, so inflateLogs searches for its container
                            // inside this row.
                            inflateLogs(this@with, cell)
                        } else {
                            findViewById<LinearLayout>(R.id.clUserRepsLayout).visibility =
                                View.GONE
                            findViewById<TextView>(R.id.addBtn).visibility = View.VISIBLE
                            // The add button's listener is set only when nothing is logged. When
                            // rows exist, the click is handled by the container listener that
                            // inflateLogs sets.
                            findViewById<TextView>(R.id.addBtn).setOnClickListener {
                                onExerciseClick(cell)
                            }
                        }
                    }
                    ExerciseType.DURATION.value -> {
                        if (cell.durationList.isNotEmpty()) {
                            findViewById<TextView>(R.id.addBtn).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.clUserRepsLayout).visibility =
                                View.VISIBLE
                            inflateLogs(this@with, cell)
                        } else {
                            findViewById<LinearLayout>(R.id.clUserRepsLayout).visibility =
                                View.GONE
                            findViewById<TextView>(R.id.addBtn).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.addBtn).setOnClickListener {
                                onExerciseClick(cell)
                            }
                        }
                    }
                }

                // The summary text is built for every exercise type and does not depend on which
                // of the two branches above was taken.
                findViewById<AppCompatTextView>(R.id.tvExerciseReps).text =getExerciseTypeInfoSpanned(context, cell)

                // INVISIBLE, not GONE, hides the connector bar for the last cell of a group while
                // keeping its space, so the layout does not shift.
                if (cell.lastGroupIndex) {
                    findViewById<View>(R.id.vVerticalBar).visibility = View.INVISIBLE
                } else {
                    findViewById<View>(R.id.vVerticalBar).visibility = View.VISIBLE
                }


                // Only the two reps types get their own label; every other type, including unknown
                // ones, gets the duration label.
                when (cell.exerciseType) {
                    ExerciseType.REPS_W_WEIGHT.value -> {
                        findViewById<TextView>(R.id.addBtn).text = itemView.context.getString(com.seltafen.fitness.ui.R.string.addRepsWeight)
                    }
                    ExerciseType.REPS.value -> {
                        findViewById<TextView>(R.id.addBtn).text = itemView.context.getString(com.seltafen.fitness.ui.R.string.addReps)
                    }
                    else -> {
                        findViewById<TextView>(R.id.addBtn).text = itemView.context.getString(com.seltafen.fitness.ui.R.string.addDuration)
                    }
                }



            }
        }

        /**
         * Builds "<repetitions> <label>" with the label shrunk by spanSmall. For example, if the
         * sides tag returned "Per Side" for cell.suffix, the suffix would become "/ side" and the
         * reps label "reps / side", with the text taken from the string resources.
         */
        private fun getExerciseTypeInfoSpanned(
            context: Context,
            cell: WorkoutUserRepCell
        ): CharSequence {

            // Any null in this safe-call chain (no tag, or no value for the suffix) gives a null
            // suffix. The label then falls back to the bare reps or sec string. The "per"
            // replacement ignores case.
            val suffix=TagsRepository.getTagWrap(TAGS.SIDES.value)?.valueOf(cell.suffix)?.replace("per", "/", true)?.lowercase(Locale.getDefault())
            val textReps =
                if (suffix.isNullOrEmpty()) context.getString(com.seltafen.fitness.ui.R.string.reps) else context.getString(com.seltafen.fitness.ui.R.string.reps) + " " + suffix
            val textSec =
            if (suffix.isNullOrEmpty()) context.getString(R.string.sec) else context.getString(R.string.sec) + " " + suffix
            val weightRepetition = (cell.weightRepetition)
            val weightUnit = "weight".localUnit()
            return when (cell.exerciseType) {
                ExerciseType.REPS.value -> TextUtils.concat(
                    cell.repetitions ,
                    " ",
                    spanSmall(textReps)
                )
                // The bullet, the weight and its unit are added only when weightRepetition is
                // non-empty. Otherwise the text ends with the trailing space followed by an empty
                // string.
                ExerciseType.REPS_W_WEIGHT.value -> TextUtils.concat(
                    cell.repetitions ,
                    " ",
                    spanSmall(textReps),
                    " ",
                    if (weightRepetition.isNullOrEmpty()) "" else TextUtils.concat(
                        context.getString(R.string.bullet),
                        " ",
                        weightRepetition,
                        " ",
                        spanSmall(weightUnit)
                    )
                )
                ExerciseType.DURATION.value -> TextUtils.concat(
                    cell.repetitions ,
                    " ",
                    spanSmall(textSec)
                )
                else -> ""
            }
        }

        /**
         * Returns a copy of the text with normal style and 90% relative size over its whole
         * length, so the labels look smaller than the numbers they follow.
         */
        private fun spanSmall(str: String): CharSequence {
            return SpannableString(str).apply {
                setSpan(
                    StyleSpan(Typeface.NORMAL),
                    0,
                    length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
                setSpan(RelativeSizeSpan(0.9f), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        /**
         * Adds one child_user_reps row per logged set to clUserRepsLayout and makes the whole
         * container call the click callback.
         */
        private fun inflateLogs(itemView: View, cell: WorkoutUserRepCell) {
            // The container must be cleared first because the holder is reused. Without this, rows
            // from earlier binds would pile up.
            itemView.findViewById<LinearLayout>(R.id.clUserRepsLayout).removeAllViews()
            val inflaterLog =
                LayoutInflater.from(itemView.findViewById<LinearLayout>(R.id.clUserRepsLayout).context)
            val unit = if (cell.group?.type == WorkoutSetType.CIRCUIT.value) {
                itemView.resources.getString(com.seltafen.fitness.ui.R.string.round)
            } else if (cell.group?.type == WorkoutSetType.AMRAP.value) {
                itemView.resources.getString(com.seltafen.fitness.ui.R.string.round)
            } else {
                itemView.context.getString(com.seltafen.fitness.ui.R.string.set)
            }
            // These are pixel sizes for the absolute size spans. Large is used for numbers and
            // bullets, medium for unit labels.
            val textSizeLarge = itemView.resources.getDimensionPixelSize(com.seltafen.fitness.ui.R.dimen.font_18)
            val textSizeMedium = itemView.resources.getDimensionPixelSize(com.seltafen.fitness.ui.R.dimen.font_14)
            val fontMedium = ResourcesCompat.getFont(itemView.context, R.font.montserratmedium)
            val fontSemiBold =
                ResourcesCompat.getFont(itemView.context, R.font.montserratsemibold)

            // The number of rows comes from repsList. The same index is used to read refTypes,
            // durationList, altNames and weightList through getOrNull or a size check, so a
            // shorter list gives default values instead of throwing.
            cell.repsList.forEachIndexed { index, _ ->

                val viewLog = inflaterLog.inflate(
                    R.layout.child_user_reps,
                    itemView.findViewById(R.id.clUserRepsLayout),
                    false
                ) as ConstraintLayout
                // Each row picks its own format from its refType. A missing entry becomes "",
                // which falls through to the reps branch.
                val refType = cell.refTypes.getOrNull(index) ?: ""



                if (refType == ExerciseType.DURATION.value) {
                    val duration = cell.durationList.getOrNull(index) ?: 0
                    val durationAlt = cell.altNames.getOrNull(index) ?: ""
                    // Splits seconds into whole minutes and the remainder: 125 gives 2 and 5.
                    // max(0, …) clamps negative input, so -30 gives 0 and 0.
                    val minute = max(0, duration / 60)
                    val seconds = max(0, duration % 60)

                    // A zero minute count is shown as "--", not "0".
                    val spannedMin =
                        SpannableString(if (minute == 0) "--" else minute.toString()).apply {
                            spanAbsSize(
                                this,
                                textSizeLarge
                            )
                            spanCustomTypeface(
                                this,
                                fontSemiBold!!
                            )
                        }
                    val spannedMinUnit =
                        SpannableString(itemView.context.getString(R.string.min)).apply {
                            spanAbsSize(
                                this,
                                textSizeMedium
                            )
                            spanCustomTypeface(this, fontMedium!!)
                        }
                    val spannedSec =
                        SpannableString(if (seconds == 0) "--" else seconds.toString()).apply {
                            spanAbsSize(
                                this,
                                textSizeLarge
                            )
                            spanCustomTypeface(this, fontMedium!!)
                        }
                    val spannedSecUnit =
                        SpannableString(itemView.context.getString(R.string.sec)).apply {
                            spanAbsSize(
                                this,
                                textSizeMedium
                            )
                            spanCustomTypeface(this, fontMedium!!)
                        }
                    val spannedBullet =
                        SpannableString(itemView.context.getString(R.string.bullet)).apply {
                            spanAbsSize(
                                this,
                                textSizeLarge
                            )
                            spanCustomTypeface(this, fontSemiBold!!)
                        }
                    // Row numbers are 1-based, so index 0 shows "1.".
                    viewLog.findViewById<AppCompatTextView>(R.id.setsValue).text = "${index + 1}."
                    viewLog.findViewById<AppCompatTextView>(R.id.altName).text = durationAlt
                    // The alternate name is shown only when it is non-empty and the logged
                    // duration is positive.
                    Visibility(
                        (durationAlt.isNotEmpty() && duration > 0),
                        viewLog.findViewById(R.id.altName)
                    )

                    // With no whole minutes, the minute part is empty and only the seconds part
                    // can appear.
                    val spanned: CharSequence = when {
                        minute == 0 -> ""
                        else -> TextUtils.concat(
                            spannedMin,
                            " ",
                            spannedMinUnit
                        )
                    }

                    // Traced cases: 125 gives "2 min • 5 sec"; 120 gives "2 min"; 45 gives "45
                    // sec"; 0 gives "-- sec". The double spaces around the bullet set the gap
                    // between the two parts.
                    val spannedValues =
                        if (minute != 0 && seconds != 0) TextUtils.concat(
                            spanned,
                            "  ",
                            spannedBullet,
                            "  ",
                            spannedSec,
                            " ",
                            spannedSecUnit
                        ) else if (seconds != 0) TextUtils.concat(
                            spannedSec,
                            " ",
                            spannedSecUnit
                        ) else if (minute == 0) TextUtils.concat(
                            "--",
                            " ",
                            spannedSecUnit
                        ) else TextUtils.concat(
                            spanned
                        )
                    viewLog.findViewById<AppCompatTextView>(R.id.tvRepsValue).text = spannedValues

                } else {

                    // A missing or zero rep count is shown as "--".
                    val reps = cell.repsList.getOrNull(index) ?: 0
                    val spannedReps =
                        SpannableString(if (reps == 0) "--" else reps.toString()).apply {
                            spanAbsSize(
                                this,
                                textSizeLarge
                            )
                            spanCustomTypeface(
                                this,
                                fontSemiBold!!,
                            )
                        }
                    val spannedRepLabel =
                        SpannableString(itemView.context.getString(com.seltafen.fitness.ui.R.string.reps)).apply {
                            spanAbsSize(
                                this,
                                textSizeMedium
                            )
                            spanCustomTypeface(this, fontMedium!!)
                        }
                    val spannedBullet =
                        SpannableString(itemView.context.getString(R.string.bullet)).apply {
                            spanAbsSize(
                                this,
                                textSizeLarge
                            )
                            spanCustomTypeface(this, fontSemiBold!!)
                        }
                    val alternateName = (cell.altNames.getOrNull(index) ?: "")

                    viewLog.findViewById<AppCompatTextView>(R.id.setsValue).text = "${index + 1}."
                    viewLog.findViewById<AppCompatTextView>(R.id.altName).text = alternateName
                    // The alternate name is shown when it is non-empty and either the reps or the
                    // weight at this index is positive. A missing weight counts as 0.0.
                    Visibility(
                        alternateName.isNotEmpty() && (reps > 0 || (cell.weightList.getOrNull(index)?.toDouble() ?: 0.0) > 0.0),
                        viewLog.findViewById(R.id.altName)
                    )

                    // The weight part is added only for REPS_W_WEIGHT rows that have a weight at
                    // this index. The size check alone already implies the list is non-empty, and
                    // it guards the direct weightList[index] reads below.
                    val spannedValues: CharSequence = if (refType == ExerciseType.REPS_W_WEIGHT.value &&
                        cell.weightList.isNotEmpty() &&
                        cell.weightList.size > index
                    ) {
                        // A zero weight is shown as "--". Any other weight goes through
                        // roundToDecimalForth and then addSeparator.
                        val spannedWeight = SpannableString(
                            if (cell.weightList[index].toDouble() == 0.0) "--" else cell.weightList[index].toDouble().roundToDecimalForth()
                                .addSeparator()
                        ).apply {
                            spanAbsSize(
                                this,
                                textSizeLarge
                            )
                            spanCustomTypeface(this, fontMedium!!)
                        }
                        val spannedWeightUnit = SpannableString("weight".localUnit()).apply {
                            spanAbsSize(
                                this,
                                textSizeMedium
                            )
                            spanCustomTypeface(this, fontMedium!!)
                        }
                        TextUtils.concat(
                            spannedReps,
                            " ",
                            spannedRepLabel,
                            "  ",
                            spannedBullet,
                            "  ",
                            spannedWeight,
                            " ",
                            spannedWeightUnit
                        )
                    } else {

                        // Plain reps rows, and weighted rows without a weight entry, show only
                        // "<reps> reps".
                        TextUtils.concat(
                            spannedReps,
                            " ",
                            spannedRepLabel
                        )
                    }

                    viewLog.findViewById<AppCompatTextView>(R.id.tvRepsValue).text = spannedValues

                }

                // The row was inflated with attachToRoot false and has to be added explicitly;
                // rows appear in list order.
                itemView.findViewById<LinearLayout>(R.id.clUserRepsLayout).addView(viewLog)
            }

            // One listener on the container covers taps anywhere on the logged rows and passes the
            // bound cell to the callback.
            itemView.findViewById<LinearLayout>(R.id.clUserRepsLayout).setOnClickListener {
                onExerciseClick(cell)
            }



        }
    }

}
