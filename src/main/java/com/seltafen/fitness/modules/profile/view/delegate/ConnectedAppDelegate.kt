/*
 * Adapter delegate that draws ConnectedAppCell items in a RecyclerView list of Cell, inflating
 * item_connected_app for each row. The adapter-delegates library calls isForViewType to choose
 * this delegate, then onCreateViewHolder and onBindViewHolder. Each bind uses the cell's tracker
 * type to pick the icon and sets the checkbox from the tracker's live connection state, read from
 * GoogleFitApi or FitBitApiManager, not from the cell. Tapping the click area passes the bound
 * cell to the constructor's lambda.
 */
package com.seltafen.fitness.modules.profile.view.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.modules.profile.cell.ConnectedAppCell
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.data.FitnessTracker
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.repository.fitbit.FitBitApiManager
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class ConnectedAppDelegate(private val setOnCellClick: (cell: ConnectedAppCell) -> Unit) :
    AbsListItemAdapterDelegate<ConnectedAppCell, Cell, ConnectedAppDelegate.ConnectedAppViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): ConnectedAppViewHolder {
        return ConnectedAppViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_connected_app, parent, false),
            setOnCellClick
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is ConnectedAppCell
    }

    override fun onBindViewHolder(
        item: ConnectedAppCell,
        holder: ConnectedAppViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    class ConnectedAppViewHolder(
        itemView: View,
        private val setOnCellClick: (cell: ConnectedAppCell) -> Unit
    ) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(item: ConnectedAppCell) {
            // Only GOOGLE_FIT and FITBIT set the icon and checkbox; other types leave both
            // untouched, while the name and click handler below are still set.
            when (item.type) {
                FitnessTracker.GOOGLE_FIT -> {
                    itemView.findViewById<AppCompatImageView>(R.id.iv_icon).setImageDrawable(
                        ContextCompat.getDrawable(itemView.context, R.drawable.ic_google_fit)
                    )
                    // The connection status is read again on every bind, so the checkbox changes
                    // only when the row is rebound, not when the status changes.
                    itemView.findViewById<AppCompatCheckBox>(R.id.cb_item).isChecked =
                        GoogleFitApi.checkGoogleFitStatus(itemView.context)
                }
                FitnessTracker.FITBIT -> {
                    itemView.findViewById<AppCompatImageView>(R.id.iv_icon).setImageDrawable(
                        ContextCompat.getDrawable(itemView.context, R.drawable.ic_fitbit)
                    )
                    itemView.findViewById<AppCompatCheckBox>(R.id.cb_item).isChecked =
                        FitBitApiManager.isAuthorized()
                }
                else -> {
                }
            }

            itemView.findViewById<AppCompatTextView>(R.id.tv_name).text = item.type.displayName
            // The listener is replaced on each bind, so a recycled holder reports the cell it now
            // shows.
            itemView.findViewById<View>(R.id.click_area).setOnClickListener {
                setOnCellClick.invoke(item)
            }
        }
    }
}
