/*
 * Shows a list row with a label and a drop-down of plain strings, and reports the picked string
 * through a callback given at construction. The delegate claims UnitSystemSpinnerCell items from a
 * list of Cell, inflates the row and passes each bound item to the view holder. The holder
 * rebuilds the spinner's adapter, selection and listener on every bind, so a reused row only
 * reflects the item it was last bound to.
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
import com.seltafen.fitness.modules.profile.cell.unitsystem.UnitSystemSpinnerCell
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * The callback receives the text of the chosen entry, not its index.
 */
class UnitSystemSpinnerDelegate(private val clickListener: (String) -> Unit) :
        AbsListItemAdapterDelegate<UnitSystemSpinnerCell, Cell, UnitSystemSpinnerDelegate.UnitSystemSpinnerViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): UnitSystemSpinnerViewHolder {
        return UnitSystemSpinnerViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.unit_system_spinner_item, parent, false),
                clickListener
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is UnitSystemSpinnerCell
    }

    override fun onBindViewHolder(item: UnitSystemSpinnerCell, holder: UnitSystemSpinnerViewHolder, payloads: MutableList<Any>) {
        holder.bind(item)
    }

    class UnitSystemSpinnerViewHolder(itemView: View, private val clickListener: (String) -> Unit) :
            RecyclerView.ViewHolder(itemView) {

        /**
         * A fresh ArrayAdapter is built from item.spinnerList on each bind, and the listener below
         * captures this same item, so positions always refer to the list now on screen.
         */
        fun bind(item: UnitSystemSpinnerCell) {
            val adapter = ArrayAdapter(
                itemView.context,
                R.layout.spinner_item,
                item.spinnerList
            )

            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item)

            itemView.findViewById<AppCompatTextView>(R.id.tvSpinner).setText(item.key)
            itemView.findViewById<AppCompatSpinner>(R.id.spinnerValue).setAdapter(adapter)
            // The selection comes from selectedItemPoistion and must be a valid index into
            // spinnerList. It is applied before the new listener is attached.
            itemView.findViewById<AppCompatSpinner>(R.id.spinnerValue).setSelection(item.selectedItemPoistion)
            itemView.findViewById<AppCompatSpinner>(R.id.spinnerValue).setOnItemSelectedListener(
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                        // The adapter was built from spinnerList in the same order, so the
                        // position indexes it directly: for ["A", "B"], position 1 sends "B".
                        clickListener.invoke(item.spinnerList[position])
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {

                    }
                }
            )
        }
    }
}
