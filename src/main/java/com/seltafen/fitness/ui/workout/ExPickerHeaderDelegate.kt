/*
 * Renders an ExPickerHeaderCell as a RecyclerView row through the adapter-delegates library.
 * isForViewType claims the item, onCreateViewHolder inflates the header layout, and
 * onBindViewHolder passes the cell to the holder's bind. The bind fills the exercise name, then
 * uses isDuration on the wrapped exercise cell to choose between two layouts: a formatted
 * duration, or count and weight texts.
 */
package com.seltafen.fitness.ui.workout

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.getMinuteSecond
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.item_ex_picker_header.view.*

class ExPickerHeaderDelegate :
    AbsListItemAdapterDelegate<ExPickerHeaderCell, Cell, ExPickerHeaderDelegate.CellViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): CellViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ex_picker_header, parent, false)
        return CellViewHolder(view)
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is ExPickerHeaderCell
    }

    override fun onBindViewHolder(
        item: ExPickerHeaderCell,
        holder: CellViewHolder,
        payloads: MutableList<Any>
    ) {
        // Payloads are ignored, so every bind, including a partial update, redraws the whole row.
        holder.bind(item)
    }

    class CellViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview) {
        fun bind(cell: ExPickerHeaderCell) = itemView.run {
            // exWrap prefers a selected alternate, so the header names the alternate once one is
            // chosen; "--" covers a missing wrap, detail or localized name.
            tvName.text = cell.exerciseCell.exWrap()?.exDetail?.nameLocalized ?: "--"

            // The count group and the duration view get opposite flags from the same isDuration
            // test, so the two layouts never show together.
            Visibility(
                !isDuration(cell.exerciseCell),
                primaryCount,
                primaryNotation,
                dot,
                secondaryCount,
                secondaryNotation
            )

            Visibility(isDuration(cell.exerciseCell), tvDuration)

            if (isDuration(cell.exerciseCell)) {
                tvDuration.text =
                    getMinuteSecond(cell.duration)
            } else {

                primaryCount.text = primaryText(cell.exerciseCell)
                primaryNotation.text =
                    secondaryText(cell.exerciseCell)

                // The weight text decides whether the dot and secondary fields appear at all.
                val wtPrimary = primaryWt(cell.exerciseCell)

                // This overrides the earlier toggle for these three views, so they follow whether
                // primaryWt returned any text, not just the duration test.
                Visibility(wtPrimary.isNotEmpty(), dot, secondaryCount, secondaryNotation)
                secondaryCount.text = wtPrimary

                secondaryNotation.text =
                    secondaryWt(cell.exerciseCell)
            }
        }
    }
}
