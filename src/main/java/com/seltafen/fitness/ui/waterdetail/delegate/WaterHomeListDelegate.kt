/*
 * Renders WaterHomeListCell rows inside a RecyclerView whose items are Cell objects, as one
 * delegate of an adapter-delegates adapter. isForViewType claims only WaterHomeListCell items,
 * onCreateViewHolder inflates the row layout and hands the click listener to the new holder, and
 * onBindViewHolder passes the item to the holder's bind. bind fills the quantity, time and unit
 * labels, sets the divider's visibility and sends taps on the row back through the listener.
 */
package com.seltafen.fitness.ui.waterdetail.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.cell.homeActivity.WaterHomeListCell
import com.seltafen.fitness.support.extension.addSeparator
import com.seltafen.fitness.support.extension.format
import com.seltafen.fitness.support.extension.localeDouble
import com.seltafen.fitness.support.extension.toggleVisibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.seltafen.repository.components.localUnit
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * onclick is read only when a holder is created, so reassigning it later reaches only holders
 * created afterwards.
 */
class WaterHomeListDelegate(var onclick: OnCellClickListner?) :
    AbsListItemAdapterDelegate<WaterHomeListCell, Cell, WaterHomeListDelegate.WaterDetailsViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int) =
        item is WaterHomeListCell


    override fun onCreateViewHolder(parent: ViewGroup) =
        WaterDetailsViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.water_home_list_cell, parent, false
            ), onclick
        )


    override fun onBindViewHolder(
        item: WaterHomeListCell,
        holder: WaterDetailsViewHolder,
        payloads: MutableList<Any>
    ) {
        // Payloads are ignored, so every bind redraws the whole row.
        holder.bind(item)
    }

    class WaterDetailsViewHolder(itemView: View, var onClick: OnCellClickListner?) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(item: WaterHomeListCell) = with(itemView) {
            val units = "water".localUnit()
            // Through the safe calls, a null primaryValue sets the text to null. Otherwise the
            // value is converted to the local water unit, formatted to one decimal, localised and
            // given a separator.
            findViewById<AppCompatTextView>(R.id.tvWaterQty).text =
                item.waterDetailData.primaryValue?.localUnit("water")
                    ?.format(1)?.localeDouble()?.addSeparator()

            // The divider is hidden only for the row flagged as last. Every other row makes it
            // visible again.
            if (item.lastItem) {
                findViewById<View>(R.id.seperator).toggleVisibility(false)
            } else {
                findViewById<View>(R.id.seperator).toggleVisibility(true)
            }
            findViewById<AppCompatTextView>(R.id.tvWaterTime).text =
                item.waterDetailData.secondaryValue


            // The listener is set again on each bind, so a recycled row reports the item it
            // currently shows.
            findViewById<ConstraintLayout>(R.id.waterLayout).setOnClickListener {
                onClick?.onCellClick(item)
            }

            findViewById<AppCompatTextView>(R.id.tvWaterUnit).text = units

        }


    }

}
