/*
 * Shows a labelled row that chooses between pairs of strings. Each pair's first element is
 * displayed, and the whole chosen pair is reported to a callback together with the cell it came
 * from. A list with exactly one pair is shown as fixed text and reported at once during bind; any
 * other size gets a spinner. Both branches set the visibility of singleValue and spinnerValue
 * explicitly, so a reused holder switches cleanly between the two modes.
 */
package com.seltafen.fitness.modules.profile.view.delegate.unitsystem

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.profile.cell.unitsystem.UnitValueSpinnerCell
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * The callback gets the chosen pair plus the source cell, so one listener shared by many rows can
 * tell which cell changed.
 */
class UnitValueSpinnerDelegate(
        private val clickListener: (Pair<String, String>, UnitValueSpinnerCell) -> Unit
) : AbsListItemAdapterDelegate<UnitValueSpinnerCell, Cell, UnitValueSpinnerDelegate.UnitValueSpinnerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): UnitValueSpinnerViewHolder {
        return UnitValueSpinnerViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.unit_value_spinner_item, parent, false),
            clickListener
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is UnitValueSpinnerCell
    }

    override fun onBindViewHolder(item: UnitValueSpinnerCell, holder: UnitValueSpinnerViewHolder, payloads: MutableList<Any>) {
        holder.bind(item)
    }

    class UnitValueSpinnerViewHolder(
            itemView: View,
            private val clickListener: (Pair<String, String>, UnitValueSpinnerCell) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: UnitValueSpinnerCell) {
            itemView.findViewById<AppCompatTextView>(R.id.tvSpinner).text = item.key

            // Only a size of exactly one takes the text branch. An empty list also goes to the
            // spinner branch and yields a spinner with no entries.
            if (item.spinnerList.size == 1) {
                setSingleView(item)
            } else {
                setSpinnerView(item)
            }
        }

        /**
         * Both visibilities are set because holders are reused. Without the GONE, a holder last
         * used in spinner mode would show the spinner and the text together.
         */
        private fun setSingleView(item: UnitValueSpinnerCell) {
            itemView.findViewById<AppCompatTextView>(R.id.singleValue).visibility = View.VISIBLE
            itemView.findViewById<AppCompatSpinner>(R.id.spinnerValue).visibility = View.GONE
            itemView.findViewById<AppCompatTextView>(R.id.singleValue).text = item.spinnerList[0].first

            // A single choice produces no selection event, so the callback is invoked directly
            // here. It runs each time the row is bound, reporting the only pair as chosen.
            clickListener.invoke(item.spinnerList[0], item)
        }

        private fun setSpinnerView(item: UnitValueSpinnerCell) {
            // Only the first element of each pair is shown. map keeps the order, so adapter
            // position i matches spinnerList[i]: [("A","1"), ("B","2")] shows "A" and "B".
            val adapter = ArrayAdapter(
                itemView.context,
                R.layout.spinner_value_item,
                item.spinnerList.map {
                    it.first
                }
            )

            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)

            itemView.findViewById<AppCompatTextView>(R.id.singleValue).visibility = View.GONE
            itemView.findViewById<AppCompatSpinner>(R.id.spinnerValue).visibility = View.VISIBLE

            itemView.findViewById<AppCompatSpinner>(R.id.spinnerValue).adapter = adapter
            // selectedItemPosition must be within spinnerList's range. It is set before the
            // listener is replaced.
            itemView.findViewById<AppCompatSpinner>(R.id.spinnerValue).setSelection(item.selectedItemPosition)
            itemView.findViewById<AppCompatSpinner>(R.id.spinnerValue).onItemSelectedListener =
                    object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                            parent: AdapterView<*>,
                            view: View,
                            position: Int,
                            id: Long
                        ) {
                            // The full pair is passed back, not just the displayed text: with the
                            // list above, position 1 reports ("B","2").
                            clickListener.invoke(item.spinnerList[position], item)
                        }

                        override fun onNothingSelected(parent: AdapterView<*>) {

                        }
                    }
        }


    }
}
