/*
 * Renders a height row in a RecyclerView list of Cell items, with one spinner for the major unit
 * and one for the minor unit. The delegate claims HeightSpinnerCell items and inflates the row.
 * The view holder fills both spinners from the cell's two lists, restores the stored selections
 * and styles the bottom border for error and last-row state. Selection listeners write picked
 * values back into the same cell object, so the cell carries the state across rebinds. Taps on the
 * unit labels or spinners first pass the cell to the optional closeKeyboard callback.
 */
package com.seltafen.fitness.modules.profile.view.delegate.editProfileDelegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.profile.cell.HeightSpinnerCell
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.sequencelayout.toPx
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.cell_height_spinner.view.*

class HeightSpinnerDelegate(private val closeKeyboard: ((Cell) -> Unit)?) :
    AbsListItemAdapterDelegate<HeightSpinnerCell, Cell, HeightSpinnerDelegate.HeightSpinnerViewHolder>() {

    // The row is inflated with attachToRoot false because RecyclerView attaches it itself, and the
    // same callback is handed to every holder.
    override fun onCreateViewHolder(parent: ViewGroup): HeightSpinnerViewHolder {
        return HeightSpinnerViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.cell_height_spinner, parent, false),
            closeKeyboard)
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is HeightSpinnerCell
    }

    override fun onBindViewHolder(
        item: HeightSpinnerCell,
        holder: HeightSpinnerViewHolder,
        payloads: MutableList<Any>
    ) {
        // Payloads are ignored, so every bind redoes the full setup, including new adapters and
        // listeners.
        holder.bind(item)
    }

    class HeightSpinnerViewHolder(itemView: View, private val closeKeyboard: ((Cell) -> Unit)?) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Read once per holder, before any error colour replaces the border background, so bind
         * can rebuild the original drawable with newDrawable when the error clears.
         */
        private val defaultBorderState = itemView.bottomBorder.background?.constantState

        fun bind(item: HeightSpinnerCell) {


            val spinnerAdapter1 = ArrayAdapter(itemView.context, R.layout.height_spinner_list_item, item.spinnerList1)
            spinnerAdapter1.setDropDownViewResource(R.layout.spinner_dropdown_item)

            val spinnerAdapter2 = ArrayAdapter(itemView.context, R.layout.height_spinner_list_item, item.spinnerList2)
            spinnerAdapter2.setDropDownViewResource(R.layout.spinner_dropdown_item)

            itemView.tvKeyName.text = item.key
            itemView.etFeetSpinner.adapter = spinnerAdapter1
            itemView.etInchSpinner.adapter = spinnerAdapter2
            // getPosition finds the stored value in the adapter by equality.
            itemView.etFeetSpinner.setSelection(spinnerAdapter1.getPosition(item.selectedValue1))
            itemView.etInchSpinner.setSelection(spinnerAdapter2.getPosition(item.selectedValue2))

            // Both values at zero means nothing is chosen yet, so both spinners are forced to
            // index 0, the entry the listeners read as no value.
            if (item.selectedValue1 == 0 && item.selectedValue2 == 0) {
                itemView.etFeetSpinner.setSelection(0)
                itemView.etInchSpinner.setSelection(0)
            }
            if (item.showError) {
                itemView.bottomBorder.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.colorRed))
            } else {
                itemView.bottomBorder.background = defaultBorderState?.newDrawable()
            }

            // Tapping a unit label opens the matching spinner's dropdown, as if the spinner itself
            // had been tapped.
            itemView.tvUnitMajorText.setOnClickListener {
                closeKeyboard?.invoke(item)
                itemView.etFeetSpinner.performClick()
            }
            itemView.tvUnitMinorText.setOnClickListener {
                closeKeyboard?.invoke(item)
                itemView.etInchSpinner.performClick()
            }

            // Returning false leaves the touch unconsumed, so the spinner still handles it and
            // opens after the callback runs.
            itemView.etFeetSpinner.setOnTouchListener { _, _ ->
                closeKeyboard?.invoke(item)
                false
            }
            itemView.etInchSpinner.setOnTouchListener { _, _ ->
                closeKeyboard?.invoke(item)
                false
            }

            // Rows that are not last get a left inset on the border, 15 converted by toPx. The
            // cast requires the border's parent to be a ConstraintLayout.
            if (!item.lastCell){
                val params: ViewGroup.LayoutParams = itemView.bottomBorder.layoutParams
                val mParamsCM = params as ConstraintLayout.LayoutParams
                mParamsCM.setMargins(15.toPx(), 0, 0, 0)
                itemView.bottomBorder.layoutParams = mParamsCM
            }

            // Scans the list for the entry equal to the chosen item. A match at index 0 stores 0,
            // and a match at any other index stores that entry. For a list whose entries after
            // index 0 are 4, 5 and 6, picking position 2 stores 5.
            itemView.etFeetSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The entry at index 0 stands for no value
                    item.spinnerList1.forEachIndexed { index, _ ->
                        if (parent.getItemAtPosition(position) == item.spinnerList1[index] && index > 0) {
                            item.selectedValue1 = item.spinnerList1[index]
                        } else if (parent.getItemAtPosition(position) == item.spinnerList1[index] && index == 0) {
                            item.selectedValue1 = 0
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }

            }

            // Works the same way for the minor-unit list, writing into selectedValue2.
            itemView.etInchSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The entry at index 0 stands for no value
                    item.spinnerList2.forEachIndexed { index, _ ->
                        if (parent.getItemAtPosition(position) == item.spinnerList2[index] && index > 0 ) {
                            item.selectedValue2 = item.spinnerList2[index]
                        } else if (parent.getItemAtPosition(position) == item.spinnerList2[index] && index == 0) {
                            item.selectedValue2 = 0
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {

                }

            }

        }
    }
}
