/*
 * Builds an adapter delegate that shows each ShareOverlayCell in a Cell list as a date row with a
 * read-only checkbox. On each bind it copies the model's date and selection into the views and
 * picks a text color. It also sets a row click that passes the position and model to the listener
 * only while the model is enabled.
 */
package com.seltafen.fitness.ui.checkin.adapter.delegates

import androidx.core.content.ContextCompat
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.checkin.delegate.ShareOverlayCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.checkin.adapter.SelectCheckInAdapter
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer
import kotlinx.android.synthetic.main.item_check_ic_selector.view.*

fun selectDateSelectionDelegate(listener: SelectCheckInAdapter.ShareOverlayListener):
        AdapterDelegate<List<Cell>> {
    return adapterDelegateLayoutContainer<ShareOverlayCell, Cell>(
        R.layout.item_check_ic_selector,
        on = { overlayData, _, _ ->
            overlayData is ShareOverlayCell
        }
    ) {
        bind { with(itemView) {
            // A null date falls back to the empty_text string resource.
            tv_metric.text = item.shareOverlayModel.date ?: itemView.context.getString(R.string.empty_text)
            cb_measurement.isChecked = item.shareOverlayModel.isSelected
            // The checkbox only mirrors isSelected, so selection changes come through the row
            // click and the listener.
            cb_measurement.isClickable = false
            if (item.shareOverlayModel.isSelected)
                tv_metric.setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        com.seltafen.fitness.ui.R.color.black_button
                    )
                )
            else
                tv_metric.setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.faded_text
                    )
                )

            cl_overlay.setOnClickListener {
                if (item.shareOverlayModel.isEnabled) listener.onOverlayClick(adapterPosition, item.shareOverlayModel)
            }

            // This runs after the selection color is set, so a disabled row is gray whether or not
            // it is selected.
            if (!item.shareOverlayModel.isEnabled)
                tv_metric.setTextColor(ContextCompat.getColor(itemView.context, R.color.gray_disabled))
        } }
    }
}
