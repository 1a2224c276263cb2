/*
 * Renders one editable set or round of a logged exercise as a RecyclerView row and writes the
 * user's edits back into its RepWeightEditCell. Binding picks a mode from the reference type.
 * Duration rows split one value into minute and second fields; other rows edit reps and weight.
 * Each text field gets a TextWatcher that updates the cell and reports it through
 * onLogValueChange, and the watcher is kept in the view's tag so the next bind of a recycled row
 * can detach it first. A spinner reports alternative-exercise picks through onAltChangePerSet, and
 * a long press reports deletion through onSetDelete.
 */
package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.workout.utils.ExerciseType
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.extension.roundToDecimalForth
import com.seltafen.fitness.support.extension.toDecimalOrIntString
import com.seltafen.fitness.support.extension.toSafeInt
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.helper.IntegerFilterMinMax
import com.seltafen.fitness.ui.views.DecimalDigitsInputFilter
import com.seltafen.fitness.ui.workout.RepWeightEditCell
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.core.ExerciseData
import com.seltafen.repository.data.ExerciseTypeWo
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.workout_edit_reps.view.*

class UserRepsEditDelegate(val onAltChangePerSet: (RepWeightEditCell) -> Unit,
                           val onLogValueChange: (RepWeightEditCell) -> Unit,
                           val onSetDelete: (RepWeightEditCell) -> Unit) :
    AbsListItemAdapterDelegate<RepWeightEditCell, Cell, UserRepsEditDelegate.ExerciseRepsEditHolder>() {

    // Holds the size of the list last passed to isForViewType and is shared by every holder. bind
    // reads it to choose the keyboard action for the weight field.
    var itemCount: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup): UserRepsEditDelegate.ExerciseRepsEditHolder {
        return ExerciseRepsEditHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.workout_edit_reps, parent, false)
        )
    }

    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        // Recording the size here is a side effect of type matching. It relies on isForViewType
        // running with the current list before bind.
        itemCount = items.size
        return item is RepWeightEditCell
    }

    override fun onBindViewHolder(
        item: RepWeightEditCell,
        holder: ExerciseRepsEditHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    // An inner class, so bind can reach the delegate's callbacks and itemCount.
    inner class ExerciseRepsEditHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(cell: RepWeightEditCell) {

            // A null list becomes empty, so the spinner adapter and the index lookups below get a
            // usable list.
            val altExList = cell.altExercises ?: emptyList()

            // The selected alternative's ref_type takes precedence over the cell's own type, so
            // choosing a duration alternative switches the row to minute and second fields.
            val refType = cell.selectedAltExercise?.exMeta?.ref_type ?: cell.exerciseRefType

            val hasAltSelected = altExList.isNotEmpty() && cell.selectedAltExercise != null

            // When groupType is null it is parsed as an empty string. Any result that is not a set
            // configuration, including a null parse, labels the row as a round.
            val isSet = ExerciseTypeWo.from(cell.groupType ?: "")?.segmentConfig()?.isSet() == true

            val prefix =
                if (isSet) itemView.context.resources.getString(com.seltafen.fitness.ui.R.string.set) else itemView.context.resources.getString(
                    com.seltafen.fitness.ui.R.string.round
                )
            // When alternatives differ per set, the spinner names the exercise, so the label
            // shrinks to just the index, e.g. "3.". Otherwise the prefix and index are shown
            // together.
            itemView.tvKeyName.text = if (!cell.isDiffAltSelected) "${prefix} ${cell.setIndex}"
            else "${cell.setIndex}."

            itemView.altSpinner.isEnabled = !cell.stateDisabled
            itemView.tvRepValue.isEnabled = !cell.stateDisabled
            itemView.tvRepNotation.isEnabled = !cell.stateDisabled
            itemView.tvWeightValue.isEnabled = !cell.stateDisabled
            itemView.tvWeightNotation.isEnabled = !cell.stateDisabled

            // Rows marked for deletion stay fully opaque even when disabled. The explicit 1.0 in
            // the last branch matters because a recycled view may still carry the 0.5 of an
            // earlier disabled cell.
            if (cell.markedForDeletion)
                setAlpha(1.0f, itemView)
            else if (cell.stateDisabled)
                setAlpha(0.5f, itemView)
            else
                setAlpha(1.0f, itemView)

            itemView.setOnLongClickListener {
                onSetDelete(cell)
                true
            }

            // The second field, its notation and the dot are tied to the two types that use a
            // second value: reps with weight, and duration.
            Visibility(
                refType == ExerciseType.REPS_W_WEIGHT.value || refType == ExerciseType.DURATION.value,
                itemView.tvWeightValue,
                itemView.tvWeightNotation,
                itemView.dot
            )


            if (refType == ExerciseType.DURATION.value) {
                // Duration is edited as minutes in the rep field and seconds in the weight field
                itemView.tvRepNotation.text = itemView.context.getString(R.string.min)
                itemView.tvWeightNotation.text = itemView.context.getString(R.string.sec)

                // Seconds are limited to 0..59 and minutes to 0..120, so a duration can reach at
                // most 120 min 59 s, or 7259 seconds.
                itemView.tvWeightValue.apply {
                    inputType = InputType.TYPE_CLASS_NUMBER
                    filters = arrayOf(IntegerFilterMinMax(0, 59))
                }
                itemView.tvRepValue.apply {
                    inputType = InputType.TYPE_CLASS_NUMBER
                    filters = arrayOf(IntegerFilterMinMax(0, 120))
                    // Removes the watcher left by an earlier bind of this recycled view. Without
                    // this, edits would also be written into the previous cell.
                    tag?.let { removeTextChangedListener(it as TextWatcher) }
                    val watcher = object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {}

                        override fun beforeTextChanged(
                            msc: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {

                        }

                        override fun onTextChanged(
                            msc: CharSequence?,
                            start: Int,
                            before: Int,
                            count: Int
                        ) {
                            // The minutes watcher rereads the seconds field and rebuilds the
                            // total. For example, 2 in this field and 30 in the other give 150
                            // seconds. An empty minutes field counts as 0.
                            val sec = itemView.tvWeightValue.text.toString().toSafeInt()
                            val min = if (msc?.trim().isNullOrEmpty()) 0 else msc.toString()
                                .toSafeInt()
                            cell.duration = (min * 60) + sec
                            onLogValueChange(cell)
                        }
                    }
                    // The watchers are detached around the setText calls below, so bind does
                    // not run them or call onLogValueChange.
                    addTextChangedListener(watcher)
                    // The tag is how the next bind, and the detach step below, find this watcher.
                    tag = watcher
                }
                itemView.tvWeightValue.apply {
                    tag?.let { removeTextChangedListener(it as TextWatcher) }
                    val sec = object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {

                        }

                        override fun beforeTextChanged(
                            msc: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {

                        }

                        override fun onTextChanged(
                            msc: CharSequence?,
                            start: Int,
                            before: Int,
                            count: Int
                        ) {
                            // Mirrors the minutes watcher: the typed seconds are combined with the
                            // current minutes text, and empty input counts as 0.
                            val secInt = if (msc?.trim().isNullOrEmpty()) 0 else msc.toString()
                                .toSafeInt()
                            val min =
                                itemView.tvRepValue.text.toString().toSafeInt()
                            cell.duration = (min * 60) + secInt
                            onLogValueChange(cell)
                        }
                    }
                    addTextChangedListener(sec)
                    tag = sec
                }

                itemView.tvRepValue.removeTextChangedListener(itemView.tvRepValue.tag as TextWatcher)
                itemView.tvWeightValue.removeTextChangedListener(itemView.tvWeightValue.tag as TextWatcher)
                // A duration of 150 shows "2" and "30". Zero shows two empty fields. A null
                // duration also passes this check, but the elvis fallbacks turn it into empty
                // fields as well.
                if (cell.duration != 0) {
                    val min = cell.duration?.div(60)
                    val sec = cell.duration?.rem(60)
                    itemView.tvRepValue.setText("${min ?: ""}")
                    itemView.tvWeightValue.setText("${sec ?: ""}")
                } else {
                    itemView.tvRepValue.setText("")
                    itemView.tvWeightValue.setText("")
                }
                // The watchers are reattached only after the fields hold the cell's values, so
                // only user edits reach the cell.
                itemView.tvRepValue.addTextChangedListener(itemView.tvRepValue.tag as TextWatcher)
                itemView.tvWeightValue.addTextChangedListener(itemView.tvWeightValue.tag as TextWatcher)
            } else {
                itemView.tvRepNotation.text = itemView.context.getString(com.seltafen.fitness.ui.R.string.reps)

                itemView.tvWeightValue.apply {
                    // Weight accepts decimal input, constrained by DecimalDigitsInputFilter(2, 3).
                    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    filters = arrayOf(DecimalDigitsInputFilter(2, 3))
                }
                itemView.tvRepValue.apply {
                    inputType = InputType.TYPE_CLASS_NUMBER
                    // Reps are limited to 0..999.
                    filters = arrayOf(IntegerFilterMinMax(0, 999))
                    tag?.let { removeTextChangedListener(it as TextWatcher) }
                    val watcher = object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {}

                        override fun beforeTextChanged(
                            msc: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {

                        }

                        override fun onTextChanged(
                            msc: CharSequence?,
                            start: Int,
                            before: Int,
                            count: Int
                        ) {
                            // An empty or blank rep field stores 0 rather than leaving the
                            // previous value.
                            cell.rep = if (msc?.trim().isNullOrEmpty()) 0 else msc.toString()
                                .toSafeInt()
                            onLogValueChange(cell)
                        }
                    }
                    addTextChangedListener(watcher)
                    tag = watcher
                }

                itemView.tvWeightValue.apply {
                    tag?.let { removeTextChangedListener(it as TextWatcher) }
                    val sec = object : TextWatcher {
                        override fun afterTextChanged(s: Editable?) {

                        }

                        override fun beforeTextChanged(
                            msc: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {

                        }

                        override fun onTextChanged(
                            msc: CharSequence?,
                            start: Int,
                            before: Int,
                            count: Int
                        ) {
                            // Weight is parsed with localeDouble, and an empty field stores 0.0.
                            cell.weight = if (msc?.trim().isNullOrEmpty()) 0.0 else msc.toString()
                                .localeDouble()
                            onLogValueChange(cell)
                        }
                    }
                    addTextChangedListener(sec)
                    tag = sec
                }

                // In this branch the watchers stay attached, so these setText calls run them,
                // write the parsed values back into the cell, and call onLogValueChange during
                // bind.
                if (cell.rep != 0) {
                    itemView.tvRepValue.setText("${cell.rep}")
                } else {
                    itemView.tvRepValue.setText("0")
                }

                if (cell.weight == 0.0) {
                    itemView.tvWeightValue.setText("0")
                } else {
                    itemView.tvWeightValue.setText(cell.weight?.roundToDecimalForth()?.toDecimalOrIntString())
                }

                // The weight notation comes from localUnit on the "weight" key rather than from a
                // string resource.
                itemView.tvWeightNotation.text = "weight".localUnit()
            }

            // Only the row at position itemCount - 3 gets the Done action; every other row gets
            // Next. For example, with 10 items, position 7 shows Done.
            if (itemCount - 3 == adapterPosition) {
                itemView.tvWeightValue.imeOptions = EditorInfo.IME_ACTION_DONE
            } else {
                itemView.tvWeightValue.imeOptions = EditorInfo.IME_ACTION_NEXT
            }

            // The listener is replaced on every bind, so it always points at the cell currently
            // bound to this view.
            itemView.altSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    p0: AdapterView<*>?,
                    p1: View?,
                    pos: Int,
                    p3: Long
                ) {
                    // Comparing against the current selection keeps re-selections of the same
                    // alternative from calling onAltChangePerSet. This includes the programmatic
                    // setSelection below and the selection event a Spinner fires when it is laid
                    // out.
                    if (cell.selectedAltExercise != altExList[pos]) {
                        cell.selectedAltExercise = altExList[pos]
                        (p1 as? TextView)?.text = cell.selectedAltExercise?.toString()
                        onAltChangePerSet(cell)
                    }
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {

                }

            }

            // The spinner appears only when alternatives differ per set and one of them is
            // selected.
            Visibility(cell.isDiffAltSelected && hasAltSelected, itemView.altSpinner)
            // A new adapter is built on each bind from altExList. ArrayAdapter shows each
            // ExerciseData through its toString.
            val arrayAdapter =
                ArrayAdapter<ExerciseData>(
                    itemView.context,
                    R.layout.spinner_layout_log_edit,
                    altExList
                )
            arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
            itemView.altSpinner.adapter = arrayAdapter
            // Restores the cell's chosen alternative as the spinner position when one is selected.
            if (hasAltSelected) {
                itemView.altSpinner.setSelection(altExList.indexOf(cell.selectedAltExercise))
            }

        }

        /**
         * Dims only the spinner and the value and notation views. The set label and the row itself
         * keep full opacity.
         */
        private fun setAlpha(alphaValue: Float, view: View) {
            view.altSpinner.alpha = alphaValue
            view.tvRepValue.alpha = alphaValue
            view.tvRepNotation.alpha = alphaValue
            view.tvWeightValue.alpha = alphaValue
            view.tvWeightNotation.alpha = alphaValue
        }
    }
}
