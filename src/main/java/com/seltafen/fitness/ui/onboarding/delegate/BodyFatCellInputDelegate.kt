/*
 * Renders each UserInputCell as a labelled form field with a units label, a separator line and an
 * image button that only some cells show. onCreateViewHolder inflates the row. onBindViewHolder
 * either binds the whole row through the holder or, when a payload arrives, replaces only the
 * units text. The holder writes typed text back into the cell's value and passes text changes,
 * Enter presses, taps and image taps to the optional FormCellListener. The holder keeps its
 * current TextWatcher in a field so the next bind can detach it before new text is set.
 */
package com.seltafen.fitness.ui.onboarding.delegate

import android.app.Activity
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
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
import com.seltafen.fitness.R
import com.seltafen.fitness.support.extension.toggleVisibility
import com.seltafen.fitness.support.helper.KeyboardUtil
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.genericCells.UserInputCell
import com.seltafen.fitness.ui.genericDelegates.FormCellListener
import com.seltafen.fitness.ui.sequencelayout.toPx
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * The listener may be null; every callback goes through a safe call, so a null listener makes the
 * row display-only.
 */
class BodyFatCellInputDelegate(
    private val clickListener: FormCellListener?
) :
    AbsListItemAdapterDelegate<UserInputCell, Cell, BodyFatCellInputDelegate.CellFormInputViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): CellFormInputViewHolder {
        return CellFormInputViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_body_fat_user_input, parent, false),clickListener)
    }

    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        // Only the item's type is checked, so this delegate claims every UserInputCell in the
        // list.
        return item is UserInputCell
    }

    override fun onBindViewHolder(
        item: UserInputCell,
        holder: CellFormInputViewHolder,
        payloads: MutableList<Any>
    ) {
        // A partial update reads only the first payload, which must be a MyPayload, and changes
        // nothing else in the row.
        if(payloads.isNotEmpty() && payloads.size>0) {
            val payload = payloads[0] as MyPayload
            holder.itemView.findViewById<AppCompatTextView>(R.id.tvConcatText).text = payload.inputType
        }else{
            holder.bind(item)
        }
    }


    class CellFormInputViewHolder(itemView: View, val clickListener: FormCellListener?) : RecyclerView.ViewHolder(itemView) {
        /**
         * Holds the watcher added by the latest bind, or null before the first bind.
         */
        private var valueWatcher: TextWatcher? = null

        fun bind(userInputCell: UserInputCell) {
            with(itemView) {
                // The watcher of an earlier bind would write this cell's text into its own cell.
                valueWatcher?.let { findViewById<AppCompatEditText>(R.id.etValueText).removeTextChangedListener(it) }
                // The separator is shown unless the cell asks to hide it.
                findViewById<View>(R.id.separatorView).toggleVisibility(!userInputCell.hideSeparator)

                // The match ignores case, so a key of "body_fat" also shows the button.
                if (userInputCell.firestoreKey.equals("Body_Fat", true)) {
                    findViewById<AppCompatImageView>(R.id.ivValueButton).visibility = View.VISIBLE
                    findViewById<AppCompatImageView>(R.id.ivValueButton).setOnClickListener {
                        this@CellFormInputViewHolder.clickListener?.onImageClicked(userInputCell)
                    }
                } else {
                    findViewById<AppCompatImageView>(R.id.ivValueButton).visibility = View.GONE
                }

                // On the last cell the keyboard action hides the keyboard, clears focus and
                // consumes the event.
                if (userInputCell.isLastElement) {
                    findViewById<AppCompatEditText>(R.id.etValueText).setOnEditorActionListener { v, _, _ ->
                        v.context.let { KeyboardUtil.hideKeyboard(it as? Activity) }
                        clearFocus()
                        true
                    }
                }else{
                    // The cast assumes the separator sits in a ConstraintLayout. Assigning the
                    // params back is what makes the 15-unit left margin take effect.
                    val params = findViewById<View>(R.id.separatorView).layoutParams as ConstraintLayout.LayoutParams
                    params.setMargins(15.toPx(),0,0,0)
                    findViewById<View>(R.id.separatorView).layoutParams = params
                }


                // Both branches set the separator and hint colours, so a recycled row never keeps
                // another cell's error colours.
                if (userInputCell.showError) {
                    findViewById<View>(R.id.separatorView).setBackgroundColor(
                            ContextCompat.getColor(
                                    context,
                                    R.color.colorRed
                            )
                    )
                    findViewById<AppCompatEditText>(R.id.etValueText).setHintTextColor(ContextCompat.getColor(context, R.color.colorRed))
                } else {
                    findViewById<View>(R.id.separatorView).setBackgroundColor(ContextCompat.getColor(context, R.color.bottom_view_color))
                    findViewById<AppCompatEditText>(R.id.etValueText).setHintTextColor(ContextCompat.getColor(context, R.color.hint_default_color))
                }
                // Cells whose key equals the date string cannot take focus by touch. A tap then
                // reaches the click listener as a plain click.
                findViewById<AppCompatEditText>(R.id.etValueText).isFocusableInTouchMode = userInputCell.key != context.getString(R.string.date)
                findViewById<AppCompatEditText>(R.id.etValueText).isFocusableInTouchMode = userInputCell.key != context.getString(R.string.date)
                findViewById<AppCompatTextView>(R.id.tvKeyName).text = userInputCell.key
                findViewById<AppCompatEditText>(R.id.etValueText).hint = userInputCell.valueHint
                // The old watcher is already removed and the new one is not yet added, so loading
                // the stored value does not fire onTextChange.
                findViewById<AppCompatEditText>(R.id.etValueText).setText(userInputCell.value)
                findViewById<AppCompatTextView>(R.id.tvConcatText).text = userInputCell.units
                findViewById<AppCompatEditText>(R.id.etValueText).inputType = userInputCell.textInputType
                findViewById<AppCompatEditText>(R.id.etValueText).isEnabled  = userInputCell.etEnabled

                // Disabled cells grey out both the value and the units text. Enabled cells reset
                // them to black.
                if(!userInputCell.etEnabled) {
                    findViewById<AppCompatTextView>(R.id.tvConcatText).setTextColor(context.resources.getColor(R.color.text_disable_color))
                    findViewById<AppCompatEditText>(R.id.etValueText).setTextColor(context.resources.getColor(R.color.text_disable_color))
                } else {
                    findViewById<AppCompatTextView>(R.id.tvConcatText).setTextColor(context.resources.getColor(R.color.black))
                    findViewById<AppCompatEditText>(R.id.etValueText).setTextColor(context.resources.getColor(R.color.black))
                }

                // The comparison needs an exact match. Plain TYPE_CLASS_NUMBER gets 10 characters,
                // but a number type with the decimal flag set is a different value and gets 100.
                // Each bind replaces the whole filter array.
                if (userInputCell.textInputType == InputType.TYPE_CLASS_NUMBER) {
                    findViewById<AppCompatEditText>(R.id.etValueText).filters = arrayOf(InputFilter.LengthFilter(10))
                } else {
                    findViewById<AppCompatEditText>(R.id.etValueText).filters = arrayOf(InputFilter.LengthFilter(100))
                }
                // Only the key-down of Enter is consumed. adapterPosition is read when the key is
                // pressed, not when the row was bound.
                findViewById<AppCompatEditText>(R.id.etValueText).setOnKeyListener(object : View.OnKeyListener {
                    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                        if (event?.action == KeyEvent.ACTION_DOWN &&
                                keyCode == KeyEvent.KEYCODE_ENTER) {
                            clickListener?.onKeyboardNextClicked(adapterPosition, userInputCell)
                            return true
                        }
                        return false
                    }
                })

                // Each change is stored in the cell before the listener is told. Non-empty text
                // restores the normal colours but leaves showError true, and clearing the text
                // does not bring the red back.
                findViewById<AppCompatEditText>(R.id.etValueText).addTextChangedListener(object : TextWatcher {
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        if (s != null) {
                            userInputCell.value = s.toString()
                            clickListener?.onTextChange(s.toString(), userInputCell)

                            if (userInputCell.showError && s.isNotEmpty()) {
                                findViewById<View>(R.id.separatorView).setBackgroundColor(
                                        ContextCompat.getColor(
                                                context,
                                                R.color.bottom_view_color
                                        )
                                )
                                findViewById<AppCompatEditText>(R.id.etValueText).setHintTextColor(
                                        ContextCompat.getColor(context, R.color.hint_default_color)
                                )
                            }
                        }
                    }

                    override fun afterTextChanged(s: Editable?) {
                    }

                    override fun beforeTextChanged(
                            s: CharSequence?,
                            start: Int,
                            count: Int,
                            after: Int
                    ) {
                    }
                }.also { valueWatcher = it })
                // The text and position are read when the field is clicked, so the listener gets
                // the current value.
                findViewById<AppCompatEditText>(R.id.etValueText).setOnClickListener {
                    clickListener?.onItemClick(findViewById<AppCompatEditText>(R.id.etValueText).text.toString(), userInputCell, adapterPosition)
                }

                // Tapping the units label focuses the field and opens the keyboard. As above, a
                // non-Activity context passes null.
                findViewById<AppCompatTextView>(R.id.tvConcatText).setOnClickListener {
                    findViewById<AppCompatEditText>(R.id.etValueText).requestFocus()
                    it?.context?.let {
                        context ->
                        KeyboardUtil.showKeyboard(context as? Activity)
                    }
                }
            }
            // The cell's visibility is applied last, after all content is bound.
            itemView.visibility = if (!userInputCell.isCellVisible) View.GONE else View.VISIBLE
        }
    }
}
