package com.seltafen.fitness.ui.home.cardView.adapter.delegate

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.ui.cell.Cell

/**
 * Holds the home water card; the delegate binds it and reports taps to onCellClick.
 */
class WaterDelagteViewHolder(itemView: View, val onCellClick: (Cell) -> Unit) :
    RecyclerView.ViewHolder(itemView)
