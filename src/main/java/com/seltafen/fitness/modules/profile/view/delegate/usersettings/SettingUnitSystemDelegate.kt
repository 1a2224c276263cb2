/*
 * Shows a tappable settings row with a key text and a value text, and calls back with a
 * SettingUnitSystemCell when the row is tapped. The delegate passes only the bound cell's key and
 * value strings to the holder. The holder writes both texts and replaces the click listener on
 * every bind.
 */
package com.seltafen.fitness.modules.profile.view.delegate.usersettings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.profile.cell.usersettings.SettingUnitSystemCell
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * onClick is typed as taking any Cell, but this delegate only ever passes it a
 * SettingUnitSystemCell.
 */
class SettingUnitSystemDelegate(
        private val onClick: (Cell) -> Unit
) : AbsListItemAdapterDelegate<SettingUnitSystemCell, Cell, SettingUnitSystemDelegate.SettingUnitSystemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): SettingUnitSystemViewHolder {
        return SettingUnitSystemViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.setting_unit_system, parent, false),
                onClick
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is SettingUnitSystemCell
    }

    override fun onBindViewHolder(item: SettingUnitSystemCell, holder: SettingUnitSystemViewHolder, payloads: MutableList<Any>) {
        holder.bind(item.key, item.value)
    }

    class SettingUnitSystemViewHolder(
            itemView: View,
            private val clickListener: (Cell) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * bind takes the two strings rather than the cell itself, so the holder keeps no reference
         * to the bound item.
         */
        fun bind(key: String, value: String) {
            with(itemView) {
                findViewById<AppCompatTextView>(R.id.tvKey).text = key
                findViewById<AppCompatTextView>(R.id.tvValue).text = value

                // The listener is replaced on each bind, so the captured key and value always
                // belong to the current row. On tap, the callback gets a new SettingUnitSystemCell
                // built from those two strings, not the bound item instance.
                findViewById<ConstraintLayout>(R.id.clCellItem).setOnClickListener {
                    clickListener.invoke(
                            SettingUnitSystemCell(
                                    key = key,
                                    value = value
                            )
                    )
                }
            }
        }
    }
}
