/*
 * Draws one reminder time row from a mixed Cell list. The delegate takes ReminderTimeCell items
 * and inflates item_reminder_time. On bind it fills the title, the styled time text and the
 * divider state, and forwards taps on the row to the OnCellSelectListener passed in. The time text
 * comes from spanText and is joined to the cell's notation, so the value appears larger and bold
 * while the notation keeps the plain style.
 */
package com.seltafen.fitness.reminder.delegates

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.reminder.ReminderTimeCell
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.OnCellSelectListener
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import kotlinx.android.synthetic.main.item_reminder_time.view.*

class ReminderTimeItemDelegate(val onCellSelectListener: OnCellSelectListener) :
    AbsListItemAdapterDelegate<ReminderTimeCell, Cell, ReminderTimeItemDelegate.CardAdapterViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is ReminderTimeCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        return CardAdapterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_reminder_time, parent, false))
    }

    override fun onBindViewHolder(item: ReminderTimeCell, holder: CardAdapterViewHolder, payloads: MutableList<Any>) {
        holder.bind(item)
    }

    inner class CardAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: ReminderTimeCell) {
            itemView.apply {
                tvTitle.text = item.name
                // TextUtils.concat keeps the spans of its parts, so for a value of "07:30" only
                // those five characters stay enlarged and bold, followed by a space and the
                // unstyled notation.
                reminderTimeText.text= TextUtils.concat(spanText(item), " ",item.notation  )
                // Visibility is given the negation of isLast, so the divider's state follows
                // whether this cell is the last one in the list.
                Visibility(!item.isLast, divider)
                // The whole row is clickable, not just the text, and the tap passes this same cell
                // back to the listener.
                setOnClickListener { onCellSelectListener.onCellSelected(item) }
            }
        }
    }

    private fun spanText(cell: ReminderTimeCell): SpannableString {
        val s = SpannableString(cell.value as? String)
        // Both spans cover the full string from 0 to its length; the 1.2 factor draws the value at
        // 120% of the TextView's text size.
        s.setSpan(RelativeSizeSpan(1.2f), 0, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        s.setSpan(StyleSpan(Typeface.BOLD), 0, s.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        return s
    }
}
