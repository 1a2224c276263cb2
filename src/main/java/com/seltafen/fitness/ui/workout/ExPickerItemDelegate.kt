/*
 * Draws exercise rows in a RecyclerView picker list. isForViewType claims only ExerciseCell items,
 * onCreateViewHolder inflates item_ex_picker_cell, and onBindViewHolder hands each item to
 * CellViewHolder.bind, which sets the row's views from that cell. Bind applies theme colors and
 * the focus highlight, picks set or round labels from the group type, and marks completion. It
 * then fills achieved and assigned counts, with an AMRAP branch that sums up collectiveLogs as
 * min–max ranges. Row taps go to onCellClick and info-icon taps go to exPickerItemListener.
 */
package com.seltafen.fitness.ui.workout

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.roundToDecimalForth
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.getMinuteSecondNotation
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.components.localUnit
import com.seltafen.repository.data.ExerciseTypeWo
import com.seltafen.repository.data.WorkoutSetType
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.item_ex_picker_cell.view.*

class ExPickerItemDelegate(
    private val onCellClick: ((Cell) -> Unit)?,
    private val exPickerItemListener: ExPickerItemListener,
) :
    AbsListItemAdapterDelegate<ExerciseCell, Cell, ExPickerItemDelegate.CellViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup): CellViewHolder =
        CellViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_ex_picker_cell, parent, false))

    // Only ExerciseCell items are handled here, so other Cell subtypes fall through to other
    // delegates in the same adapter.
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is ExerciseCell
    }

    // Payloads are ignored, so every change rebinds the whole row.
    override fun onBindViewHolder(item: ExerciseCell, holder: CellViewHolder, payloads: MutableList<Any>) {
        holder.bind(item)
    }


    inner class CellViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview) {
        fun bind(cell: ExerciseCell) {
            itemView.apply {
                if (context != null) {
                    // Reads the themed text color and falls back to white when the theme leaves
                    // live_wo_text_color unset.
                    val typedArray = context!!.obtainStyledAttributes(intArrayOf(R.attr.live_wo_text_color))
                    val textColor = typedArray.getColor(
                        0,
                        ContextCompat.getColor(context!!, R.color.white)
                    )
                    // The color becomes a "#"-prefixed hex string that is parsed for each of the
                    // six text views.
                    val color = "#${Integer.toHexString(textColor)}"
                    tvDuration.setTextColor(Color.parseColor(color))
                    tvSetValueText.setTextColor(Color.parseColor(color))
                    tvName.setTextColor(Color.parseColor(color))
                    roundCount.setTextColor(Color.parseColor(color))
                    primaryCount.setTextColor(Color.parseColor(color))
                    secondaryCount.setTextColor(Color.parseColor(color))
                    // TypedArray instances must be recycled after reading so the styled-attribute
                    // buffer is released.
                    typedArray.recycle()
                }

                if (context != null) {
                    val typedArray = context!!.obtainStyledAttributes(intArrayOf(R.attr.live_wo_bottom_bg2))
                    // padStart keeps eight hex digits so parseColor gets the #AARRGGBB form; for
                    // example, 0x0A112233 gives "a112233", which is padded to "#0a112233".
                    val color = "#${Integer.toHexString(
                        typedArray.getColor(
                            0,
                            ContextCompat.getColor(
                                context!!, com.seltafen.fitness.ui.R.color.live_workout_ex_highlight_bg
                            )
                        )
                    ).padStart(8, '0')}"
                    // Only the focused cell gets the highlight background, and all other rows are
                    // reset to transparent.
                    exerciseInfo.setBackgroundColor(
                        if (cell.isFocused) Color.parseColor(color)
                        else ContextCompat.getColor(context!!, R.color.transparent)
                    )
                    typedArray.recycle()
                }
                // The set header container appears only on the group's first exercise, at index 0.
                Visibility(cell.indexOfExerciseInGroup() == 0, setContainer)
                Visibility(false, ivInfo)
                tvName.text = cell.exWrap()?.exDetail?.nameLocalized?.trim() ?: "--"
                // type stays empty when the group type is null or, once lowercased, equals the
                // DEFAULT value; otherwise it keeps the group's type as written.
                val type = cell.group.type?.let {
                    if (cell.group.type?.toLowerCase() != WorkoutSetType.DEFAULT.value) {
                        cell.group.type
                    } else ""
                } ?: ""
                // Set progress reads as current over total, for example "2 / 4".
                tvSetValueText.text = "${cell.currentSet} / ${cell.group.sets}"
                tvDuration.text = getMinuteSecondNotation(cell.group.duration)
                // AMRAP groups show the timed duration in place of the set counter and its label.
                Visibility(type == WorkoutSetType.AMRAP.value, tvDuration)
                Visibility(type != WorkoutSetType.AMRAP.value, tvSetValueText)
                Visibility(type != WorkoutSetType.AMRAP.value, tvSetText)
                // The label reads "round" only when the type's segmentConfig has isSet false;
                // unknown types, where from returns null, fall back to "set".
                tvSetText.text =
                    ExerciseTypeWo.from(type)?.segmentConfig()?.takeIf {
                        !it.isSet
                    }?.let {
                        context.resources.getString(
                            com.seltafen.fitness.ui.R.string.round
                        )
                    } ?: run {
                        context.resources.getString(
                            com.seltafen.fitness.ui.R.string.set
                        )
                    }
                // The tag text is looked up from the key "type_" plus type, only when
                // segmentConfig.showsTag is true.
                tvSetTagText.text =
                    if (ExerciseTypeWo.from(type)?.segmentConfig()?.showsTag == true) {
                        keyToString(context, "type_$type")
                    } else ""
                // An AMRAP cell counts as completed if any collective log is completed; other
                // cells rely on their own exerciseLog, and a null log means not completed.
                val completed = if (cell.isAmrap()) {
                    cell.collectiveLogs?.firstOrNull { it.completed } != null
                } else {
                    cell.exerciseLog?.completed == true
                }
                exCompleteMarker.setImageResource(
                    if (completed) R.drawable.ic_tick
                    else R.drawable.ex_picker_circle
                )
                exCompleteMarker.setBackgroundResource(
                    if (completed) R.drawable.ex_picker_circle_filled
                    else R.drawable.ex_picker_circle
                )
                exerciseInfo.setOnClickListener { onCellClick?.invoke(cell) }
                // The shown weight prefers primaryWt(). It falls back to the logged weight in
                // local units with two decimals when that weight is nonzero, and is otherwise
                // empty, which hides the dot and the secondary views.
                val weight = cell.primaryWt().ifEmpty { null }
                    ?: cell.exerciseLog?.takeIf { it.weight != 0.0 }?.let {
                        (it.weight.localUnit("weight")).format(2)
                    } ?: ""
                Visibility(weight.isNotEmpty(), dot)
                Visibility(weight.isNotEmpty(), secondaryCount)
                Visibility(weight.isNotEmpty(), secondaryNotation)
                // notAmrapComplete is only a flag: it is non-null for completed cells that are not
                // duration-based, and the code at 181 and 187 checks it.
                val notAmrapComplete = if (!cell.isDuration() && completed) this else null
                Visibility(true, primaryAssignedCount)
                Visibility(cell.primaryWt().isNotEmpty(), secondaryAssignedCount)
                if (cell.isAmrap()) {
                    Visibility(!cell.collectiveLogs.isNullOrEmpty(), roundCount)
                    Visibility(!cell.collectiveLogs.isNullOrEmpty(), roundCountNotation)
                    Visibility(!cell.collectiveLogs.isNullOrEmpty(), roundCountDot)
                    Visibility(!cell.collectiveLogs.isNullOrEmpty(), fakeSpace)
                    // When logs are null the text becomes "null", but the views above are hidden
                    // in that case.
                    roundCount.text = cell.collectiveLogs?.size.toString()
                    cell.collectiveLogs?.let { logs ->
                        primaryCount.text =
                            if (logs.size == 1) {
                                if (logs.firstOrNull()?.value == 0) "--"
                                else logs.firstOrNull()?.value.toString()
                            } else {
                                logs.minByOrNull { l -> l.value }?.value.toString() + " - " +
                                        logs.maxByOrNull { l -> l.value }?.value.toString()
                            }
                        // A single log takes its weight from cell.exerciseLog; several logs show
                        // the min–max of their own weights, converted to local units and rounded.
                        secondaryCount.text =
                            if (logs.size == 1) {
                                if (cell.exerciseLog?.weight != 0.0) {
                                    cell.exerciseLog?.let {
                                        val localValue = it.weight.localUnit("weight")
                                        localValue.roundToDecimalForth().format(2)
                                    }
                                } else {
                                    "--"
                                }
                            } else {
                                "${logs.minByOrNull { l -> l.weight }?.weight?.localUnit("weight")
                                    ?.roundToDecimalForth()?.format(2)} - " +
                                        "${logs.maxByOrNull { l -> l.weight }?.weight?.localUnit("weight")
                                            ?.roundToDecimalForth()?.format(2)}"
                            }
                        primaryAssignedCount.text = "/ ${cell.primaryText()}"
                        secondaryAssignedCount.text = "/ $weight"
                    }
                } else {
                    Visibility(false, roundCount)
                    Visibility(false, roundCountNotation)
                    Visibility(false, roundCountDot)
                    Visibility(false, fakeSpace)
                    // The logged value is shown only when it is nonzero and the log's eid is null
                    // or matches the exercise id, so a log for another exercise shows "--".
                    primaryCount.text = if (
                        cell.exerciseLog?.value != 0 &&
                        (cell.exerciseLog?.eid ?: cell.exWrap()?.id) == cell.exWrap()?.id
                    ) cell.exerciseLog?.value.toString() else "--"
                    secondaryCount.text = if (
                        cell.exerciseLog?.weight != 0.0 &&
                        (cell.exerciseLog?.eid ?: cell.exWrap()?.id) == cell.exWrap()?.id
                    ) cell.exerciseLog?.let {
                        val localValue = it.weight.localUnit("weight")
                        localValue.roundToDecimalForth().format(2)
                    } else "--"
                    primaryAssignedCount.text = "/ ${cell.primaryText()}"
                    secondaryAssignedCount.text = "/ $weight"
                }
                // For rows that are not completed, or are duration-based, the assigned counts are
                // hidden and the planned values replace the achieved ones set above.
                if (notAmrapComplete == null) {
                    Visibility(false, primaryAssignedCount)
                    Visibility(false, secondaryAssignedCount)
                    primaryCount.text = cell.primaryText()
                    secondaryCount.text = weight
                }
                // Duration cells use the seconds string plus the lowercased secondary text with
                // "per" turned into "/"; completed cells use "reps"; all others use the secondary
                // text.
                primaryNotation.text =
                    if (cell.isDuration()) "${context.getString(R.string.sec)} ${
                        cell.secondaryText(false).toLowerCase().replace("per", "/")
                    }"
                    else if (notAmrapComplete != null) context.getString(com.seltafen.fitness.ui.R.string.reps)
                    else cell.secondaryText().toLowerCase().replace("per", "/")
                secondaryNotation.text = cell.secondaryWt()
                // The vertical bar follows the cell's showBottomBar flag.
                Visibility(cell.showBottomBar, bVerticalBar)
                // Info taps pass this cell to exPickerItemListener.onMoreInfoClick.
                ivInfo.setOnClickListener {
                    exPickerItemListener.onMoreInfoClick(cell)
                }
            }
        }
    }
}
