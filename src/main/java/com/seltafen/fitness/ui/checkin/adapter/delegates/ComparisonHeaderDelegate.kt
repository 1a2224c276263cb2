/*
 * Provides the adapter delegate for MeasurementHeaderCell rows of the comparison list, copying the
 * header model's title, key and value into the header layout.
 */
package com.seltafen.fitness.ui.checkin.adapter.delegates

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.checkin.delegate.MeasurementHeaderCell
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer
import kotlinx.android.synthetic.main.item_comparison_header.view.*

fun checkInComparisonHeaderDelegate(): AdapterDelegate<List<Cell>> =
    adapterDelegateLayoutContainer<MeasurementHeaderCell, Cell>(
        R.layout.item_comparison_header, { headerDataCell, _, _ ->
            headerDataCell is MeasurementHeaderCell
        }
    ) {
        // Each bind overwrites all three text views, so recycled header rows show only the current
        // cell's strings.
        bind {
            with(itemView) {
                tv_title.text = item.measurementHeaderModel.title
                tv_key.text = item.measurementHeaderModel.key
                tv_value.text = item.measurementHeaderModel.value
            }
        }
    }
