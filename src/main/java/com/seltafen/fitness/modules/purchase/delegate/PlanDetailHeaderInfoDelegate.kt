/*
 * Renders a PlanHeaderInfoCell as the header row of a plan's detail list. The delegate claims only
 * cells of that type, inflates cell_pack_header_info and writes the title and description into its
 * two text views on each bind.
 */
package com.seltafen.fitness.modules.purchase.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.purchase.cell.PlanHeaderInfoCell
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class PlanDetailHeaderInfoDelegate :
    AbsListItemAdapterDelegate<PlanHeaderInfoCell, Cell, PlanDetailHeaderInfoDelegate.HeaderInfoViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is PlanHeaderInfoCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): HeaderInfoViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_pack_header_info, parent, false)
        return HeaderInfoViewHolder(view)
    }

    override fun onBindViewHolder(
        item: PlanHeaderInfoCell,
        holder: HeaderInfoViewHolder,
        payloads: MutableList<Any>
    ) {
        // Views are looked up on every bind instead of being held by the view holder, so
        // HeaderInfoViewHolder stays an empty wrapper.
        holder.itemView.findViewById<AppCompatTextView>(R.id.tvTitle).text = item.title
        holder.itemView.findViewById<AppCompatTextView>(R.id.tvSubTitle).text = item.description
    }

    class HeaderInfoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
