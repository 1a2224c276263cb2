/*
 * Shows one measurement as a checkbox row and lets taps toggle the cell's trackStatus in place. A
 * row is locked when the cell is mandatory and userEnabled is false. Locked rows keep the checkbox
 * disabled and dimmed and answer taps with a toast. The checkbox passes its clicks to the row
 * container, so one handler sets the state for both. Because trackStatus is written on the cell
 * object itself, the change stays in the adapter's list and is seen by later binds.
 */
package com.seltafen.fitness.modules.profile.view.delegate.trackmeasurement

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.modules.profile.cell.trackmeasurementcells.TrackMeasurementItemCell
import com.seltafen.fitness.support.utils.dump
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class TrackMeasurementItemDelegate :
    AbsListItemAdapterDelegate<TrackMeasurementItemCell, Cell, TrackMeasurementItemDelegate.TrackMeasurementItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): TrackMeasurementItemViewHolder {
        return TrackMeasurementItemViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.track_measurement_item, parent, false)
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is TrackMeasurementItemCell
    }

    override fun onBindViewHolder(
        item: TrackMeasurementItemCell,
        holder: TrackMeasurementItemViewHolder,
        payloads: MutableList<Any>
    ) {

        holder.bind(item)


    }

    /**
     * Nested rather than inner, because bind needs no state from the delegate.
     */
    class TrackMeasurementItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * isEnable is true when the row is locked. For example, isMandatory=true with
         * userEnabled=false gives true (locked); isMandatory=false always gives false (free).
         */
        fun bind(item: TrackMeasurementItemCell) {
            // Mandatory items the user may not change are locked
            val isEnable = if (item.isMandatory) {
                !item.userEnabled
            } else {
                false
            }
            itemView.findViewById<AppCompatTextView>(R.id.tvMeasurementItemText).text = item.titleText
            val optional = item.optional
            val trackStatus = item.trackStatus
            // A row that is not optional always shows checked. For example, optional=false with
            // trackStatus=false still gives a checked box.
            itemView.findViewById<AppCompatCheckBox>(R.id.cbItem).isChecked = trackStatus || !optional


            // Checked rows use black semibold text and unchecked rows use steel medium. The click
            // handler below repeats the same two pairings.
            if (itemView.findViewById<AppCompatCheckBox>(R.id.cbItem).isChecked) {
                itemView.findViewById<AppCompatTextView>(R.id.tvMeasurementItemText).setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.black
                    )
                )

                itemView.findViewById<AppCompatTextView>(R.id.tvMeasurementItemText).setTypeface(
                    ResourcesCompat.getFont(
                        itemView.context,
                        R.font.montserratsemibold
                    )
                )
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tvMeasurementItemText).setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.steel_color
                    )
                )

                itemView.findViewById<AppCompatTextView>(R.id.tvMeasurementItemText).setTypeface(
                    ResourcesCompat.getFont(
                        itemView.context,
                        R.font.montserratmedium
                    )
                )
            }


            // Unlocked checkboxes are fully opaque, and locked ones are dimmed to 0.4.
            itemView.findViewById<AppCompatCheckBox>(R.id.cbItem).isEnabled = !isEnable
            itemView.findViewById<AppCompatCheckBox>(R.id.cbItem).alpha = if (!isEnable) 1f else 0.4f


            dump("TrackMeasurementItemCell $item")
            // A CheckBox flips its own state before its OnClickListener runs. Passing the click to
            // clItem lets the row handler overwrite that flip from the cell's data.
            itemView.findViewById<AppCompatCheckBox>(R.id.cbItem).setOnClickListener {
                itemView.findViewById<ConstraintLayout>(R.id.clItem).callOnClick()
            }
            // The handler captures isEnable and optional at bind time but reads item.trackStatus
            // when it runs, so repeated taps alternate between tracked and untracked.
            itemView.findViewById<ConstraintLayout>(R.id.clItem).setOnClickListener {
                if (!isEnable) {
                    // A row that is not optional is re-checked, undoing the checkbox's own flip;
                    // trackStatus is left unchanged.
                    if (!optional) {
                        itemView.findViewById<AppCompatCheckBox>(R.id.cbItem).isChecked = true
                    } else if (item.trackStatus) {
                        // An optional row that is tracked becomes untracked, and its text switches
                        // to the unchecked style.
                        itemView.findViewById<AppCompatCheckBox>(R.id.cbItem).isChecked = false
                        item.trackStatus = false

                        itemView.findViewById<AppCompatTextView>(R.id.tvMeasurementItemText).setTextColor(
                            ContextCompat.getColor(
                                itemView.context,
                                R.color.steel_color
                            )
                        )

                        itemView.findViewById<AppCompatTextView>(R.id.tvMeasurementItemText).setTypeface(
                            ResourcesCompat.getFont(
                                itemView.context,
                                R.font.montserratmedium
                            )
                        )

                    } else {
                        // An optional row that is untracked becomes tracked, with the checked text
                        // style.
                        itemView.findViewById<AppCompatCheckBox>(R.id.cbItem).isChecked = true
                        item.trackStatus = true

                        itemView.findViewById<AppCompatTextView>(R.id.tvMeasurementItemText).setTextColor(
                            ContextCompat.getColor(
                                itemView.context,
                                R.color.black
                            )
                        )

                        itemView.findViewById<AppCompatTextView>(R.id.tvMeasurementItemText).setTypeface(
                            ResourcesCompat.getFont(
                                itemView.context,
                                R.font.montserratsemibold
                            )
                        )
                    }
                } else {
                    // Reached only for locked rows. Since their checkbox is disabled, only taps on
                    // the row container lead here.
                    Toast.makeText(
                        itemView.context,
                        itemView.context.getString(R.string.coach_mandatory),
                        Toast.LENGTH_LONG
                    )
                        .show()
                }
            }
        }
    }
}
