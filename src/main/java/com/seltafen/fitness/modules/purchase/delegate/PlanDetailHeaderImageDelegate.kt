/*
 * Binds the plan header row: loads the cell's image URL into the banner view and wires the back
 * button to the onBackClicked callback passed to the constructor. The adapter claims
 * PlanHeaderImageCell items and inflates cell_pack_pic_banner for each.
 */
package com.seltafen.fitness.modules.purchase.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.purchase.cell.PlanHeaderImageCell
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class PlanDetailHeaderImageDelegate(val onBackClicked: () -> Unit) :
    AbsListItemAdapterDelegate<PlanHeaderImageCell, Cell, PlanDetailHeaderImageDelegate.HeaderImageViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is PlanHeaderImageCell
    }

    override fun onBindViewHolder(
        item: PlanHeaderImageCell,
        holder: HeaderImageViewHolder,
        payloads: MutableList<Any>
    ) {
        return holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup): HeaderImageViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_pack_pic_banner, parent, false)
        return HeaderImageViewHolder(view)
    }

    inner class HeaderImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: PlanHeaderImageCell) {
            itemView.apply {
                findViewById<AppCompatImageView>(R.id.ivBanner).apply {
                    // Image loading is delegated to the loadImage extension with the cell's URL.
                    loadImage(item.imageUrl)
                }
                findViewById<AppCompatImageView>(R.id.ivBack).apply {
                    // The listener is replaced on every bind, so a recycled holder always calls
                    // the delegate's current callback.
                    setOnClickListener {
                        onBackClicked.invoke()
                    }
                }
            }
        }
    }
}
