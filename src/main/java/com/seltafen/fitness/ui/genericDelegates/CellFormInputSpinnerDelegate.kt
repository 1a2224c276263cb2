/*
 * Renders a form row with a key label, a dropdown of choices and an optional free-text field, and
 * writes both the chosen entry and the typed text back into the UserInputCellSpinner it shows. The
 * delegate accepts only that cell type, inflates the row, gives each holder the three optional
 * callbacks and sends every bind to the holder. In bind, the holder fills the spinner from the
 * cell's list, restores the selection and text, and colours the row for errors. It then installs a
 * selection listener and a new text watcher, keeping the watcher so the next bind can detach it
 * before the view shows another cell.
 */
package com.seltafen.fitness.ui.genericDelegates

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.support.extension.toggleVisibility
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.genericCells.UserInputCellSpinner
import com.seltafen.fitness.ui.sequencelayout.toPx
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.cell_form_input_spinner.view.*

class CellFormInputSpinnerDelegate(
    private val clickListener: ((String, Cell, Int) -> Unit)?,
    private val closeKeyboard: ((Cell) -> Unit)? = null,
    private val formCellListener: FormCellListener? = null
) : AbsListItemAdapterDelegate<UserInputCellSpinner, Cell, CellFormInputSpinnerDelegate.MealItemWithSpinnerViewHolder>() {

    // The parent is passed only so the layout params fit it; false leaves attaching the view to
    // RecyclerView.
    override fun onCreateViewHolder(parent: ViewGroup): MealItemWithSpinnerViewHolder {

        return MealItemWithSpinnerViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.cell_form_input_spinner,
                parent,
                false
            ),
            clickListener,
            closeKeyboard,
            formCellListener
        )
    }

    // Only items passing this check reach onBindViewHolder, whose item parameter is typed to
    // UserInputCellSpinner.
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is UserInputCellSpinner
    }

    // Payloads are ignored, so a partial update still rebinds the whole row, including both
    // listeners.
    override fun onBindViewHolder(
        item: UserInputCellSpinner,
        holder: MealItemWithSpinnerViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    class MealItemWithSpinnerViewHolder(
        itemView: View,
        val clickListener: ((String, Cell, Int) -> Unit)?,
        private val closeKeyboard: ((Cell) -> Unit)? = null,
        val formCellListener: FormCellListener?
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * The watcher added by the latest bind, or null before the first one; bind removes it
         * before adding the next.
         */
        private var textWatcher: TextWatcher? = null

        fun bind(userInputCellSpinner: UserInputCellSpinner) {
            // The watcher of an earlier bind would write this cell's text into its own cell.
            textWatcher?.let { itemView.etValueText.removeTextChangedListener(it) }
            // A new adapter is built on every bind from the cell's own spinnerList, so a reused
            // row never lists the entries of its previous cell.
            val adapter = SimpleArrayAdapter(
                itemView.context,
                R.layout.spinner_item_text,
                userInputCellSpinner.spinnerList
            )

            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)

            itemView.tvKeyName.text = userInputCellSpinner.key
            itemView.etValueSpinner.adapter = adapter

            // The text is restored while no watcher is attached: the old one was removed above and
            // the new one is added at the end, so this setText does not report a change to
            // formCellListener.
            if (userInputCellSpinner.textVisibility) {
                itemView.etValueText.visibility = View.VISIBLE
                // The stored text replaces the field's, even when empty, so a reused view drops
                // the text of the cell it showed before.
                itemView.etValueText.setText(userInputCellSpinner.spinnerTextValue)


            }

            itemView.etValueText.inputType = userInputCellSpinner.textInputType

            // The selection is found by string, e.g. spinnerList ["kg", "lb"] with value "lb"
            // selects position 1; a null or empty value leaves the position the new adapter set.
            if (!userInputCellSpinner.value.isNullOrEmpty()) {
                itemView.etValueSpinner.setSelection(userInputCellSpinner.spinnerList.indexOf(userInputCellSpinner.value ?: ""))
            }

            // Error colours are applied here and switched back to the defaults once the user
            // types; a cell without an error gets the defaults, as a reused view may show red.
            if (userInputCellSpinner.showError) {
                itemView.bottomView.setBackgroundColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.colorRed
                    )
                )
                itemView.etValueText.setHintTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.colorRed
                    )
                )
            } else {
                itemView.bottomView.setBackgroundColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.bottom_view_color
                    )
                )
                itemView.etValueText.setHintTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.hint_default_color
                    )
                )
            }

            itemView.etValueText.toggleVisibility(userInputCellSpinner.textVisibility)
            itemView.etValueText.inputType = userInputCellSpinner.textInputType

            // Returning false leaves the touch unconsumed, so the spinner still opens its dropdown
            // after the keyboard callback runs.
            itemView.etValueSpinner.setOnTouchListener { _, _ ->
                //Make keyboard goes down
                closeKeyboard?.invoke(userInputCellSpinner)
                false
            }

            // Rows other than the last get their bottom line inset by 15 passed through toPx;
            // reassigning layoutParams makes the view lay out again with the new margin.
            if (!userInputCellSpinner.lastCell) {
                val bottomParams =
                    itemView.bottomView.layoutParams as ConstraintLayout.LayoutParams
                bottomParams.setMargins(15.toPx(), 0, 0, 0)
                itemView.bottomView.layoutParams = bottomParams
            }

            itemView.etValueText.toggleVisibility(userInputCellSpinner.textVisibility)
            itemView.etValueText.inputType = userInputCellSpinner.textInputType

            // The listener is attached after the adapter and selection are set, so the selection
            // the spinner reports for this bind also reaches it and reports the current value
            // again.
            itemView.etValueSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The chosen item is matched against every list entry by its string, so each
                    // equal entry fires the callbacks once, e.g. ["kg", "lb"] with "lb" picked
                    // matches only i = 1.
                    for (i in userInputCellSpinner.spinnerList.indices){
                        if (parent.getItemAtPosition(position)
                                .toString() == userInputCellSpinner.spinnerList[i]
                        ){
                            // adapterPosition is read when the user picks an item, not at bind
                            // time, so it reflects the row's current place in the list.
                            clickListener?.invoke(userInputCellSpinner.spinnerList[i], userInputCellSpinner, adapterPosition)
                            userInputCellSpinner.value = userInputCellSpinner.spinnerList[i]
                            // A selection is reported through the same text callback, with an
                            // empty string as the text.
                            formCellListener?.onTextChange("", userInputCellSpinner)

                        }
                    }

                }
                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
            // The cell's text is stored before and after the listener call, so the cell ends
            // holding the typed text whatever the listener does to it; the error colours go back
            // to the defaults on the first keystroke.
            itemView.etValueText.addTextChangedListener(object : TextWatcher{
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    userInputCellSpinner.spinnerTextValue = s?.toString() ?: ""
                    formCellListener?.onTextChange(s.toString(), userInputCellSpinner)
                    userInputCellSpinner.spinnerTextValue = s?.toString() ?: ""
                    if (userInputCellSpinner.showError) {
                        itemView.bottomView.setBackgroundColor(
                            ContextCompat.getColor(
                                itemView.context,
                                R.color.bottom_view_color
                            )
                        )

                        itemView.etValueText.setHintTextColor(
                            ContextCompat.getColor(
                                itemView.context,
                                R.color.hint_default_color
                            )
                        )
                    }
                }

                override fun afterTextChanged(s: Editable?) {
                }

            }.also { textWatcher = it })


        }
    }
}
