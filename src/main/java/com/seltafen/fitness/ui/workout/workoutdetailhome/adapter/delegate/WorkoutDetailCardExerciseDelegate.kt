/*
 * Renders one exercise row of a workout detail list as an adapter delegate. It inflates
 * workout_detail_card_exercise and fills it from a WorkoutDetailCardExerciseCell: name, circular
 * thumbnail, a styled amount line, the top and bottom connector bars, a label, and the alternative
 * and selected icons. The amount line is built from the cell's exercise type, repetitions and
 * weight. A side wording looked up in TagsRepository is added to it. Row taps go to
 * onExerciseClick, and taps on the alternative icon go to the optional onAltClicked.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.workout.cell.workoutDetail.WorkoutDetailCardExerciseCell
import com.seltafen.fitness.modules.workout.utils.ExerciseType
import com.seltafen.fitness.support.extension.PlaceHolderVariant
import com.seltafen.fitness.support.extension.loadCircularImage
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.core.TagsRepository
import com.seltafen.repository.toberemoved.TAGS
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class WorkoutDetailCardExerciseDelegate(
    private val onExerciseClick: ((WorkoutDetailCardExerciseCell) -> Unit),
    private val onAltClicked: ((WorkoutDetailCardExerciseCell) -> Unit)?
) :
    AbsListItemAdapterDelegate<WorkoutDetailCardExerciseCell, Cell, WorkoutDetailCardExerciseDelegate.WorkoutDetailCardHeaderViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): WorkoutDetailCardHeaderViewHolder {
        return WorkoutDetailCardHeaderViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.workout_detail_card_exercise, parent, false),
            onExerciseClick
        )
    }

    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        return item is WorkoutDetailCardExerciseCell
    }

    override fun onBindViewHolder(
        item: WorkoutDetailCardExerciseCell,
        holder: WorkoutDetailCardHeaderViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    /**
     * The holder is declared inner so that bind can reach the outer delegate's onAltClicked; only
     * onExerciseClick is passed in through the constructor.
     */
    inner class WorkoutDetailCardHeaderViewHolder(
        itemView: View,
        private val onExerciseClick: (WorkoutDetailCardExerciseCell) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * Views are recycled, so every visual state and click listener is set again on each bind.
         * If a branch were skipped, the row would keep state from the cell it showed before.
         */
        fun bind(cell: WorkoutDetailCardExerciseCell) {
            itemView.findViewById<AppCompatTextView>(R.id.tvExerciseType).setText(cell.name)
            itemView.findViewById<AppCompatImageView>(R.id.ivWorkoutImage).loadCircularImage(
                cell.thumbnail,
                PlaceHolderVariant.SMALL,
                PlaceHolderVariant.LOGO
            )
            // Both the inner layout and the whole itemView get the same exercise click handler, so
            // a tap anywhere on the row reports this cell.
            itemView.findViewById<ConstraintLayout>(R.id.clExerciseLayout).setOnClickListener {
                onExerciseClick.invoke(cell)
            }


            itemView.findViewById<AppCompatTextView>(R.id.tvExerciseReps)
                .setText(getExerciseTypeInfoSpanned(itemView.context, cell))

            Visibility(cell.showBottomBar, itemView.findViewById<View>(R.id.bVerticalBar))
            Visibility(cell.showTopBar, itemView.findViewById<View>(R.id.tVerticalBar))

            Visibility(cell.showAlts, itemView.findViewById<AppCompatImageView>(R.id.altCTA))

            // The label view is shown only when the label text is non-empty, and the divider is
            // always passed false, whatever the cell holds.
            Visibility(cell.label.isNotEmpty(), itemView.findViewById<AppCompatTextView>(R.id.tvLabel))
            Visibility(false, itemView.findViewById<View>(R.id.divider))
            itemView.findViewById<AppCompatTextView>(R.id.tvLabel)
                .setText(cell.label)
            // Both branches set the tint and the background, so a recycled row never keeps the
            // selected look. Selected means a white icon on a black circle; otherwise it is a
            // black icon on a grey circle.
            if (cell.showAltSelected) {
                itemView.findViewById<AppCompatImageView>(R.id.altCTA).setColorFilter(Color.WHITE)
                itemView.findViewById<AppCompatImageView>(R.id.altCTA)
                    .setBackground(
                        ContextCompat.getDrawable(
                            itemView.context,
                            com.seltafen.fitness.ui.R.drawable.circle_black_background
                        )
                    )
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.altCTA).setColorFilter(Color.BLACK)
                itemView.findViewById<AppCompatImageView>(R.id.altCTA)
                    .setBackground(
                        ContextCompat.getDrawable(
                            itemView.context,
                            com.seltafen.fitness.ui.R.drawable.circle_grey_background
                        )
                    )
            }

            Visibility(
                cell.showSelected,
                itemView.findViewById<AppCompatImageView>(R.id.selectedIcon),
                itemView.findViewById<View>(R.id.selectedBg)
            )

            // The container is shown when either of its icons can appear, so hiding both icons
            // also hides the container that holds them.
            Visibility(
                cell.showSelected || cell.showAlts,
                itemView.findViewById<ConstraintLayout>(R.id.iconContainer)
            )

            itemView.setOnClickListener {
                onExerciseClick.invoke(cell)
            }

            // onAltClicked is nullable, so if no handler was given the icon still takes taps but
            // nothing is invoked.
            itemView.findViewById<AppCompatImageView>(R.id.altCTA).setOnClickListener {
                onAltClicked?.invoke(cell)
            }
        }

        private fun getExerciseTypeInfoSpanned(
            context: Context,
            cellDetail: WorkoutDetailCardExerciseCell
        ): CharSequence {
            //Always add space before appending the string.

            val wrap = TagsRepository.getTagWrap(TAGS.SIDES.value)
            // The side value goes through the tag wrap's valueOf, every "per" is replaced with "/"
            // (case-insensitive), and the result is lowercased. For example, "Per Side" becomes "/
            // side". If the wrap or the value is null, sides stays null and the unit strings get
            // no suffix.
            val sides = wrap?.valueOf(cellDetail.side)?.replace("per", "/", true)?.toLowerCase()

            val repsStr =
                if (sides.isNullOrEmpty()) context.getString(com.seltafen.fitness.ui.R.string.reps) else context.getString(
                    com.seltafen.fitness.ui.R.string.reps
                ) + " " + sides

            val repeatStr = cellDetail.repetitions

            val secStr =
                if (sides.isNullOrEmpty()) context.getString(R.string.sec) else context.getString(
                    R.string.sec
                ) + " " + sides

            val weight = cellDetail.weightRepetition
            val unit = "weight".localUnit()
            val bullet = context.getString(R.string.bullet)

            var spannedStr: CharSequence = ""

            // Only the three listed exercise types produce text; any other value returns the empty
            // string that spannedStr starts with. Repetitions are printed at full size, and the
            // unit words go through spanSmall.
            when (cellDetail.exerciseType) {
                ExerciseType.REPS.value -> {
                    spannedStr = TextUtils.concat(repeatStr, " ", spanSmall(repsStr))
                }
                ExerciseType.REPS_W_WEIGHT.value -> {

                    // An empty or null weight leaves out the whole bullet segment. For example,
                    // repetitions "12" and weight "20" give "12 <reps> <bullet> 20 <unit>", but
                    // with no weight only "12 <reps> " remains.
                    val weightStr =
                        if (weight.isNullOrEmpty()) "" else TextUtils.concat(
                            bullet,
                            " ",
                            weight,
                            " ",
                            spanSmall(unit)
                        )

                    spannedStr = TextUtils.concat(
                        repeatStr,
                        " ", spanSmall(repsStr), " ", weightStr
                    )
                }

                ExerciseType.DURATION.value -> {
                    // For timed exercises, the repetitions field holds the number shown before the
                    // seconds unit.
                    spannedStr = TextUtils.concat(cellDetail.repetitions, " ", spanSmall(secStr))
                }
            }

            return spannedStr
        }

        /**
         * Applies a normal style and a relative size across the whole text, so unit words appear
         * smaller than the number next to them.
         */
        private fun spanSmall(text: String): CharSequence {
            val span = SpannableString(text)
            val styleSpan = StyleSpan(Typeface.NORMAL)
            span.setSpan(styleSpan, 0, span.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            // RelativeSizeSpan(0.7f) draws the text at 70% of the surrounding text size.
            span.setSpan(RelativeSizeSpan(0.7f), 0, span.length, 33)
            return span
        }

    }
}
