/*
 * Binds list rows that show a title and a vertical list of points, drawn either as bullets or as
 * checked items depending on the cell's isBullet flag. The adapter claims PlanBulletInfoCell
 * items, inflates one row layout per cell, and on each bind clears and rebuilds the point views
 * inside points_container.
 */
package com.seltafen.fitness.modules.purchase.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.purchase.cell.PlanBulletInfoCell
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class PlanDetailBulletDelegate :
    AbsListItemAdapterDelegate<PlanBulletInfoCell, Cell, PlanDetailBulletDelegate.PackBulletViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        // Only PlanBulletInfoCell items are claimed, so other Cell types fall through to other
        // delegates.
        return item is PlanBulletInfoCell
    }

    override fun onBindViewHolder(
        item: PlanBulletInfoCell,
        holder: PackBulletViewHolder,
        payloads: MutableList<Any>
    ) {
        return holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup): PackBulletViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_pack_bullet_info, parent, false)
        return PackBulletViewHolder(view)
    }

    inner class PackBulletViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: PlanBulletInfoCell) {
            itemView.apply {
                findViewById<AppCompatTextView>(R.id.tvTitle).text = item.title
                // Recycled holders still contain the previous item's point views, so without this
                // clear the points would pile up across binds.
                findViewById<LinearLayout>(R.id.points_container).removeAllViews()

                item.pointsList.forEach {
                    // isBullet only picks the layout; both layouts must contain a tvSubTitle text
                    // view.
                    if (item.isBullet) {
                        // Inflating with the container as parent but attachToRoot false gives the
                        // row the container's layout params before addView attaches it.
                        val view =
                            LayoutInflater.from(context).inflate(
                                R.layout.cell_pack_bullet_textview,
                                findViewById<LinearLayout>(R.id.points_container),
                                false
                            )
                        view.findViewById<AppCompatTextView>(R.id.tvSubTitle).apply {
                            text = it
                        }
                        findViewById<LinearLayout>(R.id.points_container).apply {
                            addView(view)
                        }
                    } else {
                        val view =
                            LayoutInflater.from(context).inflate(
                                R.layout.cell_pack_checked_textview,
                                findViewById<LinearLayout>(R.id.points_container),
                                false
                            )
                        view.findViewById<AppCompatTextView>(R.id.tvSubTitle).apply {
                            text = it
                        }
                        findViewById<LinearLayout>(R.id.points_container).apply {
                            addView(view)
                        }
                    }
                }
            }
        }
    }
}
