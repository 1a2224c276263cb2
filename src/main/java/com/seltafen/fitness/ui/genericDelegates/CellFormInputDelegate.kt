/*
 * Shows one UserInputCell per row as a labelled edit field with a units label, a separator line
 * and an optional calculate button, and forwards typing, clicks and Enter presses to a
 * FormCellListener. The delegate inflates the row and hands each full bind to the view holder,
 * while payload updates only rewrite the units label. Each bind resets every view property from
 * the cell, because holders are reused across different cells. Typed text is stored back into the
 * cell's value through a TextWatcher, and the holder keeps that watcher so the next bind can
 * detach it before loading another cell's text.
 */
package com.seltafen.fitness.ui.genericDelegates

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.support.extension.toggleVisibility
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.genericCells.UserInputCell
import com.seltafen.fitness.ui.sequencelayout.toPx
import com.seltafen.fitness.ui.views.DecimalDigitsInputFilter
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * The listener is nullable, and every call on it uses ?. so with null the row still shows and
 * edits the value but reports nothing.
 */
class CellFormInputDelegate(
    private val clickListener: FormCellListener?,
) : AbsListItemAdapterDelegate<UserInputCell, Cell, CellFormInputDelegate.CellFormInputViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): CellFormInputViewHolder {
        return CellFormInputViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_form_user_input, parent, false), clickListener
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is UserInputCell
    }

    override fun onBindViewHolder(
        item: UserInputCell,
        holder: CellFormInputViewHolder,
        payloads: MutableList<Any>
    ) {

        // Payloads are cast to MyPayload. The loop returns after the first one, so a partial
        // update sets the units label from that payload's inputType and skips the full bind.
        if (payloads.isNotEmpty()) {
            for (i in 0 until payloads.size) {
                val payload = payloads[i] as MyPayload
                holder.itemView.findViewById<AppCompatTextView>(R.id.tvConcatText).text =
                    payload.inputType
                return
            }
        }
        holder.bind(item)

    }

    class CellFormInputViewHolder(itemView: View, val clickListener: FormCellListener?) :
        RecyclerView.ViewHolder(itemView) {

        private var textWatcher: TextWatcher? = null
        /**
         * Read once when the holder is created, before any bind changes the separator's margin, so
         * it keeps the layout's own left margin for restoring later.
         */
        private val separatorStartMargin =
            (itemView.findViewById<View>(R.id.separatorView).layoutParams as ConstraintLayout.LayoutParams).leftMargin

        @SuppressLint("SetTextI18n")
        fun bind(userInputCell: UserInputCell) {
            itemView.findViewById<View>(R.id.separatorView).toggleVisibility(userInputCell.hideSeparator.not())
            // The calculate button appears only when the Firestore key equals Body_Fat, ignoring
            // case, and the cell also asks for it. For example, key body_fat with the flag false
            // hides it.
            if ("Body_Fat".equals(userInputCell.firestoreKey, true) && userInputCell.isCalculateValueButtonVisible) {
                itemView.findViewById<AppCompatImageView>(R.id.ivValueButton).visibility =
                    View.VISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.ivValueButton).setOnClickListener {
                    clickListener?.onImageClicked(userInputCell)
                }
            } else
                itemView.findViewById<AppCompatImageView>(R.id.ivValueButton).visibility =
                    View.GONE

            // On the last field the keyboard's editor action hides the keyboard, clears focus and
            // is consumed. Other rows drop that listener so a reused holder does not keep it.
            if (userInputCell.isLastElement) {
                itemView.findViewById<AppCompatEditText>(R.id.etValueText)
                    .setOnEditorActionListener { v, actionId, event ->
                        KeyboardUtil.hideKeyboard(v.context as? Activity)
                        itemView.clearFocus()
                        true
                    }
                val lastParam =
                    itemView.findViewById<View>(R.id.separatorView).layoutParams as ConstraintLayout.LayoutParams
                // Restores the margin read at creation, because this holder may have been given
                // the 15.toPx() margin while it was bound to a non-last cell.
                lastParam.leftMargin = separatorStartMargin
                itemView.findViewById<View>(R.id.separatorView).layoutParams = lastParam
            } else {
                itemView.findViewById<AppCompatEditText>(R.id.etValueText).setOnEditorActionListener(null)
                val param =
                    itemView.findViewById<View>(R.id.separatorView).layoutParams as ConstraintLayout.LayoutParams
                param.setMargins(15.toPx(), 0, 0, 0)
                itemView.findViewById<View>(R.id.separatorView).layoutParams = param
            }
            // The error state paints the separator and hint red. The else branch must reset them,
            // or a reused holder would stay red for a valid cell.
            if (userInputCell.showError) {
                itemView.findViewById<View>(R.id.separatorView)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.colorRed
                        )
                    )
                itemView.findViewById<AppCompatEditText>(R.id.etValueText)
                    .setHintTextColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.colorRed
                        )
                    )
            } else {
                itemView.findViewById<View>(R.id.separatorView)
                    .setBackgroundColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.bottom_view_color
                        )
                    )
                itemView.findViewById<AppCompatEditText>(R.id.etValueText)
                    .setHintTextColor(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.hint_default_color
                        )
                    )
            }
            // The row whose key matches the date string cannot take focus by touch, so a tap does
            // not place a cursor in it and is handled as a click instead.
            itemView.findViewById<AppCompatEditText>(R.id.etValueText).isFocusableInTouchMode = userInputCell.key != (itemView.context.getString(R.string.date))
            itemView.findViewById<AppCompatEditText>(R.id.etValueText).isFocusableInTouchMode = userInputCell.key != (itemView.context.getString(R.string.date))
            // Only an isOptional of false marks the field as required and appends a red star. For
            // example, key Weight gives "Weight *", and the span covers index 7 to 8, which is
            // only the star.
            if (userInputCell.isOptional == false) {
                val updatedText = (userInputCell.key + " *")

                val ss = SpannableString(updatedText)
                ss.setSpan(
                    ForegroundColorSpan(Color.RED),
                    Math.max(0, updatedText.length - 1),
                    Math.max(0, updatedText.length),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                itemView.findViewById<AppCompatTextView>(R.id.tvKeyName).text = ss
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tvKeyName).text =
                    userInputCell.key
            }
            // Only the exact value TYPE_CLASS_NUMBER gets the plain 10-character limit. Any other
            // type, including a number type with the decimal flag set (a different value), gets
            // 100 characters plus a DecimalDigitsInputFilter using the cell's numberOfDecimals.
            if (userInputCell.textInputType == InputType.TYPE_CLASS_NUMBER)
                itemView.findViewById<AppCompatEditText>(R.id.etValueText).filters = arrayOf(
                    InputFilter.LengthFilter(
                        10
                    ),

                    )
            else
                itemView.findViewById<AppCompatEditText>(R.id.etValueText).filters = arrayOf(
                    InputFilter.LengthFilter(
                        100
                    ),
                    DecimalDigitsInputFilter(userInputCell.numberOfDecimals)
                )

            // Enter, on key down only, reports this position and cell to onKeyboardNextClicked and
            // consumes the key. Every other key is left to default handling.
            itemView.findViewById<AppCompatEditText>(R.id.etValueText)
                .setOnKeyListener { _, keyCode, event ->
                    if (event?.action == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                        clickListener?.onKeyboardNextClicked (
                            adapterPosition,
                            userInputCell
                        )
                        return@setOnKeyListener true
                    }
                    return@setOnKeyListener false
                }

            // The tag marks which cell the field currently shows. The watcher compares it with its
            // own cell and ignores changes once the holder has been rebound.
            itemView.findViewById<AppCompatEditText>(R.id.etValueText).tag = userInputCell
            itemView.findViewById<AppCompatEditText>(R.id.etValueText).hint =
                userInputCell.valueHint

            // The previous bind's watcher is detached before setText. Otherwise, loading this
            // cell's text would write it into the old cell and report it to the listener.
            textWatcher?.let { itemView.findViewById<AppCompatEditText>(R.id.etValueText).removeTextChangedListener(it) }
            textWatcher = null
            itemView.findViewById<AppCompatEditText>(R.id.etValueText).setText(userInputCell.value)
            itemView.findViewById<AppCompatTextView>(R.id.tvConcatText).text =
                userInputCell.units

            itemView.findViewById<AppCompatEditText>(R.id.etValueText).inputType =
                userInputCell.textInputType

            itemView.findViewById<AppCompatEditText>(R.id.etValueText).isEnabled =
                userInputCell.etEnabled

            if (userInputCell.etEnabled)
                // The watcher is added after setText, so filling in the stored value does not call
                // onTextChange. Disabled fields get no watcher and never report changes.
                itemView.findViewById<AppCompatEditText>(R.id.etValueText).addTextChangedListener(
                    object :
                        TextWatcher {
                        override fun beforeTextChanged(
                            s: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {}

                        override fun onTextChanged(
                            s: CharSequence?,
                            start: Int,
                            before: Int,
                            count: Int
                        ) {
                            if (s != null && itemView.findViewById<AppCompatEditText>(R.id.etValueText).tag == userInputCell) {
                                // Writing the text back into the cell keeps what was typed when
                                // the row is rebound after scrolling.
                                userInputCell.value = s.toString()
                                clickListener?.onTextChange(
                                    s.toString(),
                                    userInputCell
                                )
                                // Typing only restores the normal separator and hint colours here.
                                // This code does not change showError on the cell.
                                if (userInputCell.showError) {
                                    itemView.findViewById<View>(R.id.separatorView)
                                        .setBackgroundColor(
                                            ContextCompat.getColor(
                                                this@CellFormInputViewHolder.itemView.context,
                                                R.color.bottom_view_color
                                            )
                                        )
                                    itemView.findViewById<AppCompatEditText>(R.id.etValueText)
                                        .setHintTextColor(
                                            ContextCompat.getColor(
                                                this@CellFormInputViewHolder.itemView.context,
                                                R.color.hint_default_color
                                            )
                                        )
                                }
                            }
                        }

                        override fun afterTextChanged(s: Editable?) {}
                    }.also { textWatcher = it })
            // Both text colours are set in each branch, so a reused holder does not keep the
            // disabled colour.
            if(userInputCell.etEnabled.not()) {
                val textColor =
                    itemView.context.resources.getColor(R.color.text_disable_color)
                itemView.findViewById<AppCompatTextView>(R.id.tvConcatText).setTextColor(textColor)
                itemView.findViewById<AppCompatEditText>(R.id.etValueText).setTextColor(textColor)
            }
            else{
                val textColor =
                    itemView.context.resources.getColor(R.color.black)
                itemView.findViewById<AppCompatTextView>(R.id.tvConcatText).setTextColor(textColor)
                itemView.findViewById<AppCompatEditText>(R.id.etValueText).setTextColor(textColor)
            }
            // On a click, reports the field's current text, the cell and the holder's adapter
            // position.
            itemView.findViewById<AppCompatEditText>(R.id.etValueText).setOnClickListener {
                    clickListener?.onItemClick(
                        itemView.findViewById<AppCompatEditText>(R.id.etValueText).text.toString(),
                        userInputCell,
                        this.adapterPosition
                    )
            }

            // Tapping the units label moves focus into the edit field and asks for the keyboard,
            // so the label behaves as part of the input.
            itemView.findViewById<AppCompatTextView>(R.id.tvConcatText).setOnClickListener {
                itemView.findViewById<AppCompatEditText>(R.id.etValueText).requestFocus()
                it?.let { view ->
                    KeyboardUtil.showKeyboard(view.context as? Activity)
                }
            }

            // A hidden cell's row view is set to GONE, while the item itself stays in the
            // adapter's list.
            if (userInputCell.isCellVisible) {
                itemView.visibility = View.VISIBLE
            } else
                itemView.visibility = View.GONE
        }
    }
}
