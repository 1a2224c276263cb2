/*
 * Builds an adapter delegate that draws each CheckInMeasurementCell as a grid tile showing a name,
 * a value and a unit. The delegate is chosen only for CheckInMeasurementCell items. Every tile's
 * width is forced to imageWidth. A value that is null or zero counts as missing: the tile shows
 * "-" and hides the unit.
 */
@file:JvmName("CheckInMeasurementDelegateKt")

package com.seltafen.fitness.ui.checkin.adapter.delegates

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.checkin.delegate.CheckInMeasurementCell
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

fun checkInMeasurementDelegate(imageWidth: Int): AdapterDelegate<List<Cell>> {
    return adapterDelegateLayoutContainer<CheckInMeasurementCell, Cell>(layout = R.layout.item_check_in_metric,
        on = { item, _, _ -> item is CheckInMeasurementCell }) {
        bind {
            itemView.findViewById<ConstraintLayout>(R.id.cl_metric).apply {
                // The cast requires the RecyclerView to use a GridLayoutManager; any other layout
                // manager's params would throw ClassCastException here.
                val layoutParams = layoutParams as GridLayoutManager.LayoutParams
                layoutParams.width = imageWidth
                // Setting layoutParams again, instead of only changing the width, makes the view
                // pick up the new width.
                this.layoutParams = layoutParams
            }
            itemView.findViewById<AppCompatTextView>(R.id.tv_key).apply {
                text = item.measurementModel.displayName
            }
            itemView.findViewById<AppCompatTextView>(R.id.tv_value).apply {
                // Both null and 0.0 show "-"; for example, 0.0 gives "-" rather than the output of
                // format(1).
                text =
                    if (item.measurementModel.value == null || item.measurementModel.value == 0.0) "-" else item.measurementModel.value?.format(
                        1
                    )
            }
            itemView.findViewById<AppCompatTextView>(R.id.tv_unit).apply {
                // The same test as the value branch, so a "-" never has a unit next to it.
                text =
                    if (item.measurementModel.value == null || item.measurementModel.value == 0.0) "" else item.measurementModel.unitType.unit
            }
        }
    }
}
