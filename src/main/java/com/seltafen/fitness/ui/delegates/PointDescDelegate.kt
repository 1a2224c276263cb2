/*
 * Draws one numbered step from a PointDescCell: the point number on a button-styled view, its
 * description, and a bottom line that separates it from the next step. The delegate claims
 * PointDescCell items, inflates cell_point_desc and binds straight from the cell.
 */
package com.seltafen.fitness.ui.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.cell.layoutCells.PointDescCell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class PointDescDelegate :
        AbsListItemAdapterDelegate<PointDescCell, Cell, PointDescDelegate.CardAdapterViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean =
        item is PointDescCell


    class CardAdapterViewHolder(itemView: View) :
        androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        fun bind(item: PointDescCell) = with(itemView) {
            // INVISIBLE hides the line but keeps its space, so the last row keeps the same height.
            // Both branches set visibility, so a recycled view never keeps the state of an earlier
            // row.
            if (item.lastItem) findViewById<View>(R.id.bottomLine).setVisibility(View.INVISIBLE)
            else findViewById<View>(R.id.bottomLine).setVisibility(View.VISIBLE)
            // The number is shown as its plain decimal text, e.g. 3 becomes "3". A null desc on
            // the next line becomes an empty string, which clears any earlier text.
            findViewById<AppCompatButton>(R.id.tvPointNo).text = item.pointDescModel.pointNumber.toString()
            findViewById<TextView>(R.id.tvDesc).text = item.pointDescModel.desc ?: ""
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup) =
        CardAdapterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_point_desc, parent, false))

    override fun onBindViewHolder(
        item: PointDescCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }
}
