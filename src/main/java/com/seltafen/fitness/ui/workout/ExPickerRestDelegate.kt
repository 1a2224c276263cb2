/*
 * Renders a RestCell as a RecyclerView row through the adapter-delegates library, showing its
 * considered duration with a seconds label. The bind also shows or hides a vertical bar depending
 * on whether the rest is last in its group. It colours the value text and the row background from
 * theme attributes, falling back to fixed colours when the theme lacks them. The background
 * highlight appears only while the cell is focused.
 */
package com.seltafen.fitness.ui.workout

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class ExPickerRestDelegate(
    private val onCellClick: (Cell) -> Unit
) : AbsListItemAdapterDelegate<RestCell, Cell, ExPickerRestDelegate.CellViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): CellViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_ex_picker_rest, parent, false)
        return CellViewHolder(view)
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is RestCell
    }

    override fun onBindViewHolder(
        item: RestCell,
        holder: CellViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class CellViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview) {
        fun bind(cell: RestCell) {
            val itemView = itemView
            itemView.findViewById<AppCompatTextView>(R.id.tvSetValueText).text =
                consideredDuration(cell).toString()
            itemView.findViewById<AppCompatTextView>(R.id.tvSetValueTag).text =
                itemView.context.getString(R.string.sec)

            // The flag is negated, so the last rest in a group gets the bar hidden and every
            // earlier rest shows it.
            Visibility(!cell.lastInGroup, itemView.findViewById(R.id.bVerticalBar))

            itemView.context?.run {
                // Only one attribute is requested, so index 0 below refers to it; white is used
                // when the theme does not define it.
                val attr = obtainStyledAttributes(intArrayOf(R.attr.live_wo_text_color))

                ("#" + Integer.toHexString(
                    attr.getColor(
                        0, ContextCompat.getColor(this, R.color.white)
                    )
                )).let {
                    itemView.findViewById<AppCompatTextView>(R.id.tvSetValueText)
                        .setTextColor(Color.parseColor(it))
                }
                // Releases the TypedArray after the colour is read; it must not be read again
                // after this call.
                attr.recycle()
            }

            itemView.context?.run {
                val attr = obtainStyledAttributes(intArrayOf(R.attr.live_wo_bottom_bg2))
                // The padStart keeps eight hex digits so the string parses as ARGB; for example,
                // 0x00FF0000 becomes "ff0000" from toHexString and "#00ff0000" after padding.
                val color = ("#" + Integer.toHexString(
                    attr.getColor(
                        0,
                        ContextCompat.getColor(
                            this,
                            com.seltafen.fitness.ui.R.color.live_workout_ex_highlight_bg
                        )
                    )
                ).padStart(8, '0'))
                // Unfocused rows are set transparent explicitly, which also clears a highlight
                // left on a recycled view.
                itemView.setBackgroundColor(
                    if (cell.isFocused) {
                        Color.parseColor(color)
                    } else {
                        ContextCompat.getColor(this, R.color.transparent)
                    }
                )
                attr.recycle()
            }
            itemView.setOnClickListener {

            }
        }
    }
}
