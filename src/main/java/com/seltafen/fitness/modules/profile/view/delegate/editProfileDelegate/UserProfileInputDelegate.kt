/*
 * Displays UserInputCell rows as labelled text fields and writes typed text back into the bound
 * cell. Each holder gets its own EditTextListener, attached once in init. Each bind points that
 * listener at the current cell before setting the field's text, so edits update item.value and
 * item.showError. The date-of-birth row is made non-focusable and reports taps to clickListener,
 * with the field's current text as the action key. Error colours are applied in bind when
 * showError is set, and the listener restores the default colours once the text is non-empty.
 */
package com.seltafen.fitness.modules.profile.view.delegate.editProfileDelegate

import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.profile.utils.UserProfileTagKeys
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.genericCells.UserInputCell
import com.seltafen.fitness.ui.sequencelayout.toPx
import com.seltafen.fitness.ui.views.DecimalDigitsInputFilter
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.cell_form_input_profile.view.*

class UserProfileInputDelegate(private val clickListener: ((actionKey: String, data: UserInputCell?, position: Int) -> Unit)?) :
    AbsListItemAdapterDelegate<UserInputCell, Cell,
            UserProfileInputDelegate.CardAdapterViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.cell_form_input_profile, parent, false)
        // Each holder gets a new listener because the listener stores a single cell. A shared
        // listener would write edits into whichever cell was bound last.
        return CardAdapterViewHolder(view, clickListener, EditTextListener())
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean =
        item is UserInputCell

    override fun onBindViewHolder(
        item: UserInputCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    class EditTextListener : TextWatcher {

        private var position = 0
        private var item: UserInputCell? = null
        private var itemView: View? = null

        /**
         * The watcher is already attached to the field, so this must run before bind calls
         * setText. Otherwise the text set for the new cell would be written into the previously
         * bound cell.
         */
        fun updatePosition(position: Int, item: UserInputCell, itemView: View) {
            this.position = position
            this.item = item
            this.itemView = itemView
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // no op
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Clearing the field sets showError to true and value to "", while typing "7" sets
            // showError to false and value to "7".
            item?.showError = TextUtils.isEmpty(s)
            item?.value = s.toString()

            val context = itemView?.context
            // This branch only restores the default colours. The red error colours are applied
            // only in bind.
            if (context != null && item?.showError != true) {
                itemView?.bottomView?.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.bottom_view_color
                    )
                )
                itemView?.etValueText?.setHintTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.hint_default_color
                    )
                )
            }
        }

        override fun afterTextChanged(s: Editable) {
            // no op
        }
    }

    class CardAdapterViewHolder(
        itemView: View,
        private val onItemClick: ((
            actionKey: String,
            data: UserInputCell?,
            position: Int
        ) ->
        Unit)?,
        editTextListener: EditTextListener
    ) :
        RecyclerView.ViewHolder(itemView) {

        var editTextListener: EditTextListener? = null

        init {
            itemView.etValueText.addTextChangedListener(editTextListener)
            this.editTextListener = editTextListener
        }

        fun bind(item: UserInputCell) = with(itemView) {
            // This call is placed ahead of the setText calls below because they trigger
            // onTextChanged on the listener.
            editTextListener?.updatePosition(adapterPosition, item, this@with)
            tvKeyName.text = item.key
            // A stored "0" is shown as an empty field
            if (!item.value.isNullOrEmpty() && item.value.equals("0")) {
                // Setting "" fires the watcher, so after this bind the cell's value becomes "" and
                // its showError becomes true.
                etValueText.setText("")
            } else {
                // This also fires the watcher, which recomputes showError from the text. An empty
                // value is therefore already flagged before the error check below.
                etValueText.setText(item.value)
            }
            // Only the row at adapter position 1 shows the top divider.
            if (adapterPosition == 1) {
                this.topView.visibility = View.VISIBLE
            } else {
                this.topView.visibility = View.GONE
            }
            etValueText.hint = item.valueHint
            etValueText.inputType = item.textInputType
            // When numberBeforeDecimals is 0 or less, only the decimal-places limit is applied.
            etValueText.filters = if (item.numberBeforeDecimals > 0) arrayOf(DecimalDigitsInputFilter(item.numberOfDecimals, item.numberBeforeDecimals)) else arrayOf(
                DecimalDigitsInputFilter(item.numberOfDecimals))

            if (item.showError) {
                this.bottomView.setBackgroundColor(
                    ContextCompat.getColor(
                        this@with.context,
                        R.color.colorRed
                    )
                )
                this.etValueText.setHintTextColor(
                    ContextCompat.getColor(
                        this@with.context,
                        R.color.colorRed
                    )
                )
            }

            // Rows other than the last have their bottom divider inset on the left by 15,
            // converted to pixels with toPx. The last row's divider runs full width.
            if (!item.isLastElement) {
                val layoutParam = this.bottomView.layoutParams as ConstraintLayout.LayoutParams
                layoutParam.setMargins(15.toPx(), 0, 0, 0)
                this.bottomView.layoutParams = layoutParam
            } else {
                val layoutParam = this.bottomView.layoutParams as ConstraintLayout.LayoutParams
                layoutParam.setMargins(0, 0, 0, 0)
                this.bottomView.layoutParams = layoutParam
            }

            if (item.units.isEmpty()) {
                tvConcatText.visibility = View.GONE
            } else {
                tvConcatText.visibility = View.VISIBLE
                tvConcatText.text = item.units
            }

            if (item.firestoreKey == UserProfileTagKeys.DOB.value) {
                // The field is not focusable and is clickable, so taps on the date-of-birth field
                // or anywhere on the row go to dobClick instead of starting text entry.
                etValueText.isFocusable = false
                etValueText.isClickable = true
                etValueText.setOnClickListener { dobClick(item) }
                setOnClickListener { dobClick(item) }

                if (!item.bottomBorder) {
                    this.bottomView.visibility = View.GONE
                } else {
                    this.bottomView.visibility = View.VISIBLE
                }
            } else {
                // Holders are reused between the date-of-birth row and other rows, so focus,
                // clickability, listeners and divider visibility are all reset here.
                etValueText.isFocusable = true
                etValueText.isClickable = false
                etValueText.setOnClickListener(null)
                setOnClickListener(null)
                this.bottomView.visibility = View.VISIBLE
            }
        }

        private fun dobClick(item: UserInputCell) {
            // The current field text is passed as the actionKey argument, and adapterPosition is
            // read when the tap happens.
            onItemClick?.invoke(
                itemView.etValueText.text.toString(),
                item,
                adapterPosition
            )
        }
    }
}
