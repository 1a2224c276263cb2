/*
 * Renders a HeightSpinnerCell as a list row with two spinners, one for the major unit and one for
 * the minor unit, and writes the user's choices back into that same cell object. The delegate
 * claims only HeightSpinnerCell items, inflates the row layout and hands the optional listener to
 * each view holder. On each bind, the holder fills both spinners, restores their selections and
 * styles the bottom border from showError and lastCell. It then installs listeners that update
 * selectedValue1 or selectedValue2 and report the change. If the listener is null, changes are
 * still stored in the cell but nobody is told.
 */
package com.seltafen.fitness.ui.onboarding.delegate

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.profile.onboarding.cell.HeightSpinnerCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.onboarding.adapter.BodyFatCalculatorAdapter
import com.seltafen.fitness.ui.sequencelayout.toPx
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.cell_height_spinner_fat.view.*

class HeightSpinnerDelegate(
    listenerBodyFat: BodyFatCalculatorAdapter.BodyFatCellListener?) :
    AbsListItemAdapterDelegate<HeightSpinnerCell, Cell, HeightSpinnerDelegate.HeightSpinnerViewHolder>() {
    private val listenerBodyFat = listenerBodyFat;

    override fun onCreateViewHolder(parent: ViewGroup): HeightSpinnerViewHolder {
        return HeightSpinnerViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.cell_height_spinner_fat, parent, false), listenerBodyFat
        )
    }

    // In a mixed Cell list, only HeightSpinnerCell items are routed to this delegate.
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is HeightSpinnerCell
    }

    override fun onBindViewHolder(item: HeightSpinnerCell, holder: HeightSpinnerViewHolder, payloads: MutableList<Any>) {
        holder.bind(item)
    }

    class HeightSpinnerViewHolder(itemView: View, listenerBodyFat: BodyFatCalculatorAdapter.BodyFatCellListener?)
        : RecyclerView.ViewHolder(itemView) {

        private val listenerBodyFat = listenerBodyFat

        /**
         * Captured once when the holder is created, before any bind can paint the border red, so
         * that a non-error bind can put the original look back. This is null if the inflated
         * border has no background.
         */
        private val defaultBorderBackground = itemView.bottomBorder.background?.constantState?.newDrawable()

        /**
         * A copy of the inflated margins, kept so that the last row can undo the 15.toPx() left
         * margin a recycled view may carry from an earlier bind.
         */
        private val defaultBorderParams =
            ConstraintLayout.LayoutParams(itemView.bottomBorder.layoutParams as ConstraintLayout.LayoutParams)

        fun bind(item: HeightSpinnerCell) {
            // New adapters are built on every bind, because a recycled holder may now show a cell
            // with different lists.
            val arrayAdapter = ArrayAdapter(itemView.context, R.layout.height_spinner_list_item, item.spinnerList1)
            arrayAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)

            val arrayAdapter2 = ArrayAdapter(itemView.context, R.layout.height_spinner_list_item, item.spinnerList2)
            arrayAdapter2.setDropDownViewResource(R.layout.spinner_dropdown_item)

            itemView.tvKeyName.text = item.key
            itemView.etFeetSpinner.adapter = arrayAdapter
            itemView.etInchSpinner.adapter = arrayAdapter2
            itemView.etFeetSpinner.setSelection(arrayAdapter.getPosition(item.selectedValue1))
            itemView.etInchSpinner.setSelection(arrayAdapter2.getPosition(item.selectedValue2))
            // Both values being 0 is read as "nothing chosen yet", so both spinners show their
            // first entry.
            if (item.selectedValue1 == 0 && item.selectedValue2 == 0) {
                itemView.etFeetSpinner.setSelection(0)
                itemView.etInchSpinner.setSelection(0)
            }
            if (item.showError) {
                itemView.bottomBorder.setBackgroundColor(ContextCompat.getColor(itemView.context, R.color.colorRed))
            } else {
                // A fresh drawable is made from the saved state each time, so rows never share one
                // mutable background.
                itemView.bottomBorder.background = defaultBorderBackground?.constantState?.newDrawable()
            }

            // Tapping a unit label opens the matching spinner's dropdown.
            itemView.tvUnitMajorText.setOnClickListener {
                itemView.etFeetSpinner.performClick()
            }
            itemView.tvUnitMinorText.setOnClickListener {
                itemView.etInchSpinner.performClick()
            }

            // Returning false leaves the touch unconsumed, so the spinner still handles it
            // normally.
            itemView.etFeetSpinner.setOnTouchListener da@{ v: View?, event: MotionEvent? ->
                return@da false
            }

            itemView.etInchSpinner.setOnTouchListener da@{ v: View?, event: MotionEvent? ->
                return@da false
            }

            // Every row except the last gets an indented border, and the last row gets its
            // inflated margins back. The params are reassigned so the new margins are applied.
            if (!item.lastCell) {
                val params = itemView.bottomBorder.layoutParams as ConstraintLayout.LayoutParams
                params.setMargins(15.toPx(),0,0,0)
                itemView.bottomBorder.layoutParams = params
            } else {
                val params = itemView.bottomBorder.layoutParams as ConstraintLayout.LayoutParams
                params.setMargins(defaultBorderParams.leftMargin, defaultBorderParams.topMargin,
                    defaultBorderParams.rightMargin, defaultBorderParams.bottomMargin)
                itemView.bottomBorder.layoutParams = params
            }

            // The chosen entry is matched against each list entry. Index 0 stores 0, and any other
            // index stores the entry itself. For example, with list [a, 5, 6], picking 6 stores 6,
            // while picking a stores 0. The listener then gets an empty key, the cell and the
            // holder's adapter position.
            itemView.etFeetSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
                override fun onNothingSelected(parent: AdapterView<*>) {
                }

                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    for (i in 0..item.spinnerList1.size-1){
                        if (parent.getItemAtPosition(position) == item.spinnerList1[i] && i>0){
                            item.selectedValue1 = item.spinnerList1[i]
                        } else if (parent.getItemAtPosition(position) == item.spinnerList1[i] && i==0){
                            item.selectedValue1 = 0
                        }
                    }
                    listenerBodyFat?.onItemClick("",item, getAdapterPosition())
                }

            }

            // This works the same way as the major-unit spinner, but uses spinnerList2 and
            // selectedValue2.
            itemView.etInchSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
                override fun onNothingSelected(parent: AdapterView<*>) {
                }

                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    for (i in 0..item.spinnerList2.size-1){
                        if (parent.getItemAtPosition(position) == item.spinnerList2[i] && i>0){
                            item.selectedValue2 = item.spinnerList2[i]
                        } else if (parent.getItemAtPosition(position) == item.spinnerList2[i] && i==0){
                            item.selectedValue2 = 0
                        }
                    }
                    listenerBodyFat?.onItemClick("",item, getAdapterPosition())
                }
            }


        }

    }
}
