/*
 * Renders SwitchCell items in a RecyclerView built with the adapterdelegates library.
 * isForViewType claims SwitchCell items, onCreateViewHolder inflates the switch layout and hands
 * the delegate's single callback to the new holder, and bind fills the label, border and switch
 * state for each item. Every holder shares that one callback, which receives only the new checked
 * state and not which item changed.
 */
package com.seltafen.fitness.ui.genericDelegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.genericCells.SwitchCell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class SwitchCellDelegate(
    private val onClick: (isChecked: Boolean) -> Unit
) : AbsListItemAdapterDelegate<SwitchCell, Cell, SwitchCellDelegate.SwitchDelegateViewHolder>() {

    /**
     * Matching is by runtime type alone; the list and position are not consulted.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is SwitchCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): SwitchDelegateViewHolder {
        return SwitchDelegateViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.cell_switch, parent, false),
            onClick
        )
    }

    override fun onBindViewHolder(
        item: SwitchCell,
        holder: SwitchDelegateViewHolder,
        payloads: MutableList<Any>
    ) {
        // Payloads are ignored, so a partial update rebinds the whole cell.
        holder.bind(item)
    }


    class SwitchDelegateViewHolder(itemView: View, clickListener: (Boolean) -> Unit) :
        RecyclerView.ViewHolder(itemView) {
        private val clickListener = clickListener
        fun bind(item: SwitchCell) {
            itemView.findViewById<AppCompatTextView>(R.id.tvKey).setText(item.key)
            // The hidden border is INVISIBLE rather than GONE, so it still takes its layout space.
            if(item.border){
                itemView.findViewById<View>(R.id.bottomBorder).visibility = View.VISIBLE
            }else{
                itemView.findViewById<View>(R.id.bottomBorder).visibility = View.INVISIBLE
            }
            // The old listener is removed before isChecked is restored from the item; otherwise a
            // recycled holder's listener would fire the callback during binding.
            itemView.findViewById<SwitchCompat>(R.id.swSwitch).setOnCheckedChangeListener(null)
            itemView.findViewById<SwitchCompat>(R.id.swSwitch).isChecked = item.switchState

            // Only user toggles after binding reach the callback, which gets the boolean state and
            // nothing identifying the row.
            itemView.findViewById<SwitchCompat>(R.id.swSwitch)
                .setOnCheckedChangeListener { buttonView, isChecked ->
                    if (isChecked) {
                        clickListener.invoke(true)
                    } else {
                        clickListener.invoke(false)
                    }
                }
        }
    }
}
