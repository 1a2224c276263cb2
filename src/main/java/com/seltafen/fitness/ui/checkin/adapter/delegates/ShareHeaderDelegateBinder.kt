/*
 * Binds a header cell by setting the tv_title view's text to the title from the cell's header
 * model.
 */
package com.seltafen.fitness.ui.checkin.adapter.delegates

import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.checkin.delegate.MeasurementHeaderCell
import com.hannesdorfmann.adapterdelegates4.dsl.AdapterDelegateLayoutContainerViewHolder

internal object ShareHeaderDelegateBinder :
    (AdapterDelegateLayoutContainerViewHolder<MeasurementHeaderCell>) -> Unit {
    override fun invoke(holder: AdapterDelegateLayoutContainerViewHolder<MeasurementHeaderCell>) {
        // The bind block runs on every bind, so the view lookup and text update repeat each time.
        holder.bind {
            holder.itemView.findViewById<AppCompatTextView>(R.id.tv_title).text =
                holder.item.measurementHeaderModel.title
        }
    }
}
