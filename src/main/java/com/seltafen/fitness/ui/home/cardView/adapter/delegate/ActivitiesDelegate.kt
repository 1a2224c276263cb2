/*
 * Renders a home-screen card that shows the cell's activities as a grid, or a clickable
 * placeholder card when there are none. ActivitiesDelegate claims every ActivitiesCell in the
 * list, inflates the activities_delagate layout and passes binding to its view holder. A partial
 * update may first replace the cell's activity list from the payload, then rebind. The holder
 * builds a rounded gradient from ConfigUtils colors and, depending on whether the list is empty,
 * shows either layoutNoGoogleFit or gridsLayout.
 */
package com.seltafen.fitness.ui.home.cardView.adapter.delegate

import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.home.cell.homeActivity.ActivitiesCell
import com.seltafen.fitness.modules.home.model.ActivityModel
import com.seltafen.fitness.support.extension.dipToPixels
import com.seltafen.fitness.support.utils.ViewUtils
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.home.cardView.adapter.ActivitiesGridAdapter
import com.seltafen.repository.util.ConfigUtils
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.activities_delagate.view.*

class ActivitiesDelegate(
    private val onCellClick: (Cell) -> Unit,
    private val onLoadActivityData: (Cell) -> Unit
) :
    AbsListItemAdapterDelegate<ActivitiesCell, Cell, ActivitiesDelegate.ActivitiesDelegateViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup): ActivitiesDelegateViewHolder {
        return ActivitiesDelegateViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.activities_delagate, parent, false)
        )
    }

    // Only ActivitiesCell items match, so any other Cell type must be handled by another delegate
    // in the same adapter.
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is ActivitiesCell
    }

    override fun onBindViewHolder(
        item: ActivitiesCell,
        holder: ActivitiesDelegateViewHolder,
        payloads: MutableList<Any>
    ) {
        // An empty payload list means a full bind; a non-empty one means a partial change notified
        // with a payload.
        if (payloads.isEmpty()) {
            holder.bind(item, onCellClick, onLoadActivityData)
        } else {
            // A partial update may carry a fresh list of activities as its first payload
            (payloads.getOrNull(0) as? MutableList<ActivityModel>)?.let {
                // The new list is stored on the cell itself, so later full binds of this item also
                // see it.
                item.activities = it
            }
            holder.bind(item, onCellClick, onLoadActivityData, false)
        }
    }

    class ActivitiesDelegateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(
            item: ActivitiesCell,
            onCellClick: (Cell) -> Unit,
            onLoadActivityData: (Cell) -> Unit,
            shouldLoadData: Boolean = true
        ) {
            with(itemView) {
                // A new drawable is built on each bind, with a 12dp corner radius converted to
                // pixels. The placeholder and the grid adapter both use it.
                val backgroundDrawable = ViewUtils.getGradientDrawable(
                    ConfigUtils.getGoogleFitColors(),
                    GradientDrawable.Orientation.TR_BL,
                    context.dipToPixels(12f).toFloat()
                )

                Visibility(item.showsHomeCardPattern, iv_overlay_icon_rest)

                // With no activities, the placeholder card is shown and forwards clicks on this
                // cell to onCellClick, and the grid is hidden.
                if (item.activities.isEmpty()) {
                    layoutNoGoogleFit.visibility = View.VISIBLE

                    layoutNoGoogleFit.background = backgroundDrawable
                    gridsLayout.visibility = View.GONE

                    layoutNoGoogleFit.setOnClickListener {
                        onCellClick(item)
                    }
                    activities_card_head.text = item.noActivityText
                } else {

                    layoutNoGoogleFit.visibility = View.GONE
                    gridsLayout.visibility = View.VISIBLE

                    // A fresh adapter and layout manager replace the old ones on each bind, so a
                    // recycled holder keeps no grid state from its previous item.
                    val adapter = ActivitiesGridAdapter(
                        item.activities,
                        backgroundDrawable,
                        context
                    )

                    // A single activity gets one column to span the full width; otherwise two
                    // columns are used, so 3 activities fill rows of 2 and 1.
                    gridsLayout.layoutManager =
                        GridLayoutManager(
                            context,
                            if (item.activities.size == 1) 1 else 2
                        )
                    gridsLayout.adapter = adapter

                }

                // Shadow colors need API 28. Elevation is set only inside this check, so on older
                // versions the placeholder keeps whatever elevation its layout gives it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    layoutNoGoogleFit.cardElevation =
                        itemView.resources.getDimension(R.dimen.margin_6)
                    layoutNoGoogleFit.outlineAmbientShadowColor = ContextCompat.getColor(itemView.context, R.color.black_shadow)
                    layoutNoGoogleFit.outlineSpotShadowColor = ContextCompat.getColor(itemView.context, R.color.black_shadow)
                   }


            }


        }


    }
}
