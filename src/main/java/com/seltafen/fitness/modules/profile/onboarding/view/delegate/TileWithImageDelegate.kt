/*
 * Renders TileWithImageCell items as selectable tiles with a title and description taken from the
 * cell's modelResponse. The delegate claims only TileWithImageCell items and passes its single
 * callback to each holder. Tapping a tile reports its position with false as the second argument.
 * The cell's buttonClicked flag decides whether bind draws the highlighted look or the default
 * one.
 */
package com.seltafen.fitness.modules.profile.onboarding.view.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.profile.onboarding.cell.TileWithImageCell
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.tile_with_image_item.view.*

class TileWithImageDelegate(
   private val onClick: (Int, Boolean) -> Unit
) :
    AbsListItemAdapterDelegate<TileWithImageCell, Cell, TileWithImageDelegate.TilesViewHolder>() {

    override fun onBindViewHolder(
        item: TileWithImageCell,
        holder: TilesViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup): TilesViewHolder {
        return TilesViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.tile_with_image_item,
                parent,
                false
            ),onClick
        )
    }

    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        return item is TileWithImageCell
    }

    class TilesViewHolder(itemView: View, private val onClick: (Int, Boolean) -> Unit) :
        RecyclerView.ViewHolder(itemView) {

        fun bind(item: TileWithImageCell) {
            // The position is captured once during bind, so the click reports the position the
            // tile had when last bound, not one looked up at the moment of the tap.
            val position = this.position
            itemView.tvHeader.text = item.modelResponse.title
            itemView.tvDesc.text = item.modelResponse.desc

            itemView.setOnClickListener { onClick.invoke(position, false) }

            // A selected tile gets the onboarding highlight background with black and
            // color_text_black text; otherwise it gets the default grid background with black_text
            // and grey. Both branches set all three values, so a recycled holder keeps no look
            // from its previous item.
            if (item.buttonClicked){
                itemView.cvTile.setBackgroundResource(R.drawable.onboarding_tile_background)
                itemView.tvHeader.setTextColor(itemView.resources.getColor(R.color.black))
                itemView.tvDesc.setTextColor(itemView.resources.getColor(R.color.color_text_black))
            }else{
                itemView.cvTile.setBackgroundResource(R.drawable.grid_default_background)
                itemView.tvHeader.setTextColor(itemView.resources.getColor(R.color.black_text))
                itemView.tvDesc.setTextColor(itemView.resources.getColor(R.color.grey))
            }
        }
    }
}
