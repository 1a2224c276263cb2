/*
 * Shows AddWaterCell items in a RecyclerView of Cell objects through the adapterdelegates library,
 * each row either as an editable field or as read-only text. The delegate inflates
 * add_water_cell_view and gives each holder its own EditTextListener, attached once to etValueText
 * when the holder is created. bind then points that listener at the current cell and adds a
 * watcher of its own, so typed text flows back into the cell's value. bind also restyles the row
 * for error and enabled state, converts stored water amounts for display, and for the Time key
 * opens a 24-hour picker that writes an am/pm string into the cell.
 */
package com.seltafen.fitness.ui.waterdetail.delegate

import android.app.TimePickerDialog
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.home.cell.homeActivity.AddWaterCell
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.extension.roundTo
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.sequencelayout.toPx
import com.seltafen.repository.components.localUnit
import com.dgates.app.R
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import java.util.Calendar

/**
 * Adapter delegate that claims AddWaterCell entries out of a mixed Cell list and binds them
 * through CellFormInputViewHolder.
 */
class AddWaterDelegate :
    AbsListItemAdapterDelegate<AddWaterCell, Cell, AddWaterDelegate.CellFormInputViewHolder>() {
    /**
     * Each holder gets a fresh EditTextListener, so a recycled row keeps its own listener instead
     * of sharing one across rows.
     */
    override fun onCreateViewHolder(parent: ViewGroup): CellFormInputViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.add_water_cell_view, parent, false)
        val editTextListener = EditTextListener()
        return CellFormInputViewHolder(view, editTextListener)
    }

    override fun isForViewType(
            item: Cell,
            items: MutableList<Cell>,
            position: Int,
    ): Boolean {
        // The adapter asks this for every Cell, and only AddWaterCell entries are routed to this
        // delegate.
        return item is AddWaterCell
    }

    override fun onBindViewHolder(
            item: AddWaterCell,
            holder: CellFormInputViewHolder,
            payloads: MutableList<Any>,
    ) {
        holder.bind(item)
    }

    /**
     * Attached to etValueText for the whole life of the holder, so it must be re-pointed at the
     * current cell on every bind through updatePosition.
     */
    class EditTextListener : TextWatcher {

        private var position = 0
        private var item: AddWaterCell? = null

        fun updatePosition(position: Int, item: AddWaterCell) {
            this.position = position
            this.item = item
        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
            // Until updatePosition has run, item is null and text changes are ignored; afterwards
            // the raw text is copied only while the cell is editable.
            if (this.item != null) {
                if (item!!.etEnabled) {
                    this.item?.value = charSequence.toString()
                }
            }
        }

        override fun afterTextChanged(editable: Editable) {

        }

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {

        }
    }

    class CellFormInputViewHolder(itemView: View, editTextListener: EditTextListener) :
            RecyclerView.ViewHolder(itemView) {
        var editTextListener: EditTextListener? = null
        private var valueWatcher: TextWatcher? = null

        /**
         * The listener is registered here once and never removed, unlike the watcher that bind
         * replaces each time.
         */
        init {
            itemView.findViewById<AppCompatEditText>(R.id.etValueText)
                    .addTextChangedListener(editTextListener)
            itemView.apply {
                this@CellFormInputViewHolder.editTextListener = editTextListener
            }
        }

        /**
         * Restyles the recycled row from scratch for the given cell, because views keep whatever
         * state the previous cell left on them.
         */
        fun bind(item: AddWaterCell) {
            itemView.apply {
                // The watcher of an earlier bind would write this cell's text into its own item.
                valueWatcher?.let { findViewById<AppCompatEditText>(R.id.etValueText).removeTextChangedListener(it) }

                // Cells other than the last get bottomView inset on the left by 15 converted with
                // toPx; the last cell keeps whatever margins the layout already has.
                if (!item.lastCell) {
                    val params = findViewById<View>(R.id.bottomView)
                            .layoutParams as ConstraintLayout.LayoutParams
                    params.setMargins(15.toPx(), 0, 0, 0)
                    findViewById<View>(R.id.bottomView).layoutParams = params
                }
                // The error state colours the underline and the hint red; the else branch restores
                // both defaults, which a recycled row that last showed an error needs.
                if (item.showError) {
                    findViewById<View>(R.id.bottomView)
                            .setBackgroundColor(
                                    ContextCompat.getColor(
                                            itemView.context,
                                            R.color.colorRed,
                                    ),
                            )
                    findViewById<AppCompatEditText>(R.id.etValueText).setHintTextColor(
                            ContextCompat.getColor(
                                    itemView.context,
                                    R.color.colorRed,
                            ),
                    )
                } else {
                    findViewById<View>(R.id.bottomView).setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.bottom_view_color))
                    findViewById<AppCompatEditText>(R.id.etValueText).setHintTextColor(ContextCompat.getColor(itemView.context, R.color.hint_default_color))
                }
                findViewById<AppCompatTextView>(R.id.tvKeyName).text = item.getDisplayKey()
                findViewById<AppCompatTextView>(R.id.tvConcatText).text = item.units

                if (item.editTextVisible) {

                    findViewById<AppCompatEditText>(R.id.etValueText).visibility = View.VISIBLE
                    findViewById<AppCompatTextView>(R.id.tvValueText).visibility =
                            View.INVISIBLE

                    // Input type, enabled flag and hint all come from the cell, so one layout can
                    // serve both numeric entry and time text.
                    findViewById<AppCompatEditText>(R.id.etValueText).inputType =
                            item.getTextInputType()
                    findViewById<AppCompatEditText>(R.id.etValueText).isEnabled = item.etEnabled
                    findViewById<AppCompatEditText>(R.id.etValueText).hint = item.getValueHint()

                    if (!item.etEnabled) {
                        val textDisableColor =
                                itemView.context.resources.getColor(R.color.text_disable_color)

                        findViewById<AppCompatEditText>(R.id.etValueText).setTextColor(textDisableColor)
                        findViewById<AppCompatTextView>(R.id.tvConcatText).setTextColor(
                                textDisableColor
                        )
                    } else {
                        val black = itemView.context.resources.getColor(R.color.black)

                        findViewById<AppCompatEditText>(R.id.etValueText).setTextColor(black)
                        findViewById<AppCompatTextView>(R.id.tvConcatText).setTextColor(black)
                    }

                    // This runs before setText below, so the shared listener sees the text set
                    // during bind and, when etEnabled, stores that displayed text back into
                    // item.value.
                    this@CellFormInputViewHolder.editTextListener?.updatePosition(adapterPosition, item)

                    // item.value must hold a String here, or the cast throws. Time values are
                    // stored as display text and shown unchanged.
                    if (item.key == "Time") {
                        findViewById<AppCompatEditText>(R.id.etValueText).setText(item.value as String)
                    } else {

                        // An empty value clears the field instead of being parsed. Otherwise the
                        // stored amount is parsed with localeDouble, converted by
                        // localUnit("water") and shown through format(1).
                        if ((item.value as String).isNotEmpty()) {
                            var value = (item.value as String).localeDouble()
                            value = value.localUnit("water")
                            findViewById<AppCompatEditText>(R.id.etValueText).setText(
                                    value.format(1),
                            )
                        } else {
                            findViewById<AppCompatEditText>(R.id.etValueText).setText("")
                        }
                    }
                } else {
                    // In read-only mode the stored string is shown as it is in tvValueText, with
                    // no unit conversion.
                    findViewById<AppCompatTextView>(R.id.tvValueText).visibility = View.VISIBLE
                    findViewById<AppCompatEditText>(R.id.etValueText).visibility =
                            View.INVISIBLE
                    findViewById<AppCompatTextView>(R.id.tvValueText).text = item.value as String
                }

                // This watcher is added only after setText, so the text set during bind does not
                // fire it. It is kept in valueWatcher so that the next bind can remove it.
                itemView.findViewById<AppCompatEditText>(R.id.etValueText).addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun afterTextChanged(s: Editable?) {

                    }

                    override fun onTextChanged(character: CharSequence?, start: Int, before: Int, count: Int) {

                        if (character.isNullOrEmpty())
                            return
                        else {
                            // Text that does not parse, such as "abc" or "1,5", becomes 0.0.
                            // Typing "2" stores "2.0", while "0" or "abc" leave item.value
                            // untouched.
                            val characterToInt = character.toString().toDoubleOrNull() ?: 0.0

                            if (characterToInt != 0.0) {

                                item.value = characterToInt.toString()

                            }
                        }
                    }
                }.also { valueWatcher = it })

                // Only the Time cell gets a click handler, and it sits on the read-only text view.
                if (item.key == "Time") {
                    findViewById<AppCompatTextView>(R.id.tvValueText).setOnClickListener {

                        // The picker opens at the current local time, and the final true argument
                        // shows it in 24-hour mode.
                        val c = Calendar.getInstance()
                        val hour = c.get(Calendar.HOUR_OF_DAY)
                        val minute = c.get(Calendar.MINUTE)

                        // Create a new instance of TimePickerDialog and show it
                        TimePickerDialog(
                                context,
                                TimePickerDialog.OnTimeSetListener { view, hour, minute ->
                                    if (hour >= 12) {
                                        // Hours 13 to 23 are shifted down by 12 with a "pm"
                                        // suffix, so hour 18 becomes 6 pm, and hour 12 is 12 pm;
                                        // all other hours keep their number with "am".
                                        val value = "${(if (hour > 12) hour - 12 else 12).roundTo(2)}:${minute.roundTo(2)} pm"
                                        findViewById<AppCompatTextView>(R.id.tvValueText).text = value
                                        item.value = value
                                    } else {
                                        // Hours 0 to 11 keep their number, padded through
                                        // roundTo(2), and get an "am" suffix. As in the pm branch,
                                        // the label and item.value are set together so that the
                                        // row and the cell agree.
                                        val value = "${hour.roundTo(2)}:${minute.roundTo(2)} am"
                                        findViewById<AppCompatTextView>(R.id.tvValueText).text = value
                                        item.value = value
                                    }
                                },
                                hour,
                                minute,
                                true,
                        ).show()
                    }
                }
            }
        }
    }
}
