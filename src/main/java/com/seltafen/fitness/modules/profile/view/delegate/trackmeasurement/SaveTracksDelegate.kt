/*
 * Binds the list row holding the save button for measurement tracking. SaveTracksCell items are
 * sent here, and each bind wires the button to the SaveListener given to the constructor. It also
 * enables or dims the button from the cell's stateDisabled flag.
 */
package com.seltafen.fitness.modules.profile.view.delegate.trackmeasurement

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.modules.profile.cell.trackmeasurementcells.SaveTracksCell
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class SaveTracksDelegate(val onSaveListener: SaveListener) :
    AbsListItemAdapterDelegate<SaveTracksCell, Cell, SaveTracksDelegate.SaveTracksHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): SaveTracksHolder {
        return SaveTracksHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_save_tracks, parent, false)
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is SaveTracksCell
    }

    /**
     * Payloads are ignored, so each update runs the full bind.
     */
    override fun onBindViewHolder(
        item: SaveTracksCell,
        holder: SaveTracksHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class SaveTracksHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * When stateDisabled is true, the button is disabled and drawn at half opacity, so the
         * listener cannot fire; otherwise it is enabled at full opacity. onSave takes no
         * arguments, so nothing from the cell reaches the listener.
         */
        fun bind(item: SaveTracksCell) {
            itemView.findViewById<AppCompatButton>(R.id.btnSave).setOnClickListener {
                onSaveListener.onSave()
            }
            itemView.findViewById<AppCompatButton>(R.id.btnSave).isEnabled = !item.stateDisabled
            itemView.findViewById<AppCompatButton>(R.id.btnSave).alpha = if (item.stateDisabled) 0.5f else 1f
        }
    }
}
