/*
 * Renders ShareOverlayCell rows in a check-in share list, showing the model's text, its selection
 * as a checkbox and a label colour for selection and enabled state. Row taps go to the listener
 * with the position and model, and the row changes only when it is rebound.
 */
package com.seltafen.fitness.ui.checkin.adapter.delegates

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.checkin.delegate.ShareOverlayCell
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.checkin.adapter.CheckInShareAdapter
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import com.hannesdorfmann.adapterdelegates4.dsl.adapterDelegateLayoutContainer

fun shareSelectionDelegate(
    listener: CheckInShareAdapter.ShareOverlayListener
): AdapterDelegate<List<Cell>> = adapterDelegateLayoutContainer<ShareOverlayCell, Cell>(
    R.layout.item_check_ic_selector,
    on = { overlayData, _, _ -> overlayData is ShareOverlayCell }
) {

    // Runs on every bind, so everything shown comes from the current model.
    bind {
        // A null display text falls back to the empty_text string resource.
        containerView!!.findViewById<AppCompatTextView>(R.id.tv_metric).text = item.shareOverlayModel.displayText
            ?: itemView.context.getString(R.string.empty_text)
        containerView!!.findViewById<AppCompatCheckBox>(R.id.cb_measurement).isChecked =
            item.shareOverlayModel.isSelected
        // The checkbox cannot be clicked, so it never toggles itself; it changes only through the
        // model and a rebind.
        containerView!!.findViewById<AppCompatCheckBox>(R.id.cb_measurement).isClickable = false

        if (item.shareOverlayModel.isSelected) {
            containerView!!.findViewById<AppCompatTextView>(R.id.tv_metric).setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    com.seltafen.fitness.ui.R.color.black_button
                )
            )
        } else containerView!!.findViewById<AppCompatTextView>(R.id.tv_metric).setTextColor(
            ContextCompat.getColor(
                itemView.context,
                R.color.faded_text
            )
        )

        // Taps on a disabled row do nothing; item and adapterPosition are read when the tap
        // happens.
        containerView!!.findViewById<ConstraintLayout>(R.id.cl_overlay).setOnClickListener {
            if (item.shareOverlayModel.isEnabled) listener.onOverlayClick(adapterPosition, item.shareOverlayModel)
        }

        // Runs after the selection colour so that gray_disabled wins, and a disabled selected row
        // shows gray.
        if (!item.shareOverlayModel.isEnabled)
            containerView!!.findViewById<AppCompatTextView>(R.id.tv_metric).setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.gray_disabled
                )
            )
    }
}
