/*
 * Renders BmrTileCell items as selectable text tiles in an AdapterDelegates-based RecyclerView
 * adapter. isForViewType claims only BmrTileCell items, onCreateViewHolder inflates the
 * tiles_delegate layout, and onBindViewHolder sets the title and styles the tile from the cell's
 * buttonClicked flag. A tap on the title resets the tile's look and reports the holder's adapter
 * position to onClick. The selected styling only appears on the next bind, so selection state
 * lives in the cells, not in the views.
 */
package com.seltafen.fitness.modules.profile.onboarding.view.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.profile.onboarding.cell.BmrTileCell
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.tiles_delegate.view.*

class BmrTilesDelegate(

    private val onClick: (Int, Boolean) -> Unit,
    private val onCurrentTileSelected: (Int) -> Unit
) :
    AbsListItemAdapterDelegate<BmrTileCell, Cell, BmrTilesDelegate.TilesViewHolder>() {
    private var getAddedDataArr = ArrayList<String>()
    private lateinit var viewHolder: TilesViewHolder

    // Swaps in the caller's list by reference, so later changes the caller makes to that list are
    // seen here.
    fun getArrayData(arrayList: ArrayList<String>) {
        getAddedDataArr = arrayList
    }

    override fun onBindViewHolder(
        item: BmrTileCell,
        holder: TilesViewHolder,
        payloads: MutableList<Any>
    ) {

        // Each bind overwrites this, so it holds only the most recently bound holder.
        viewHolder = holder
        holder.itemView.apply {
            tvTile.text = item.tileData.title
            // tvTile, ivDelete and cvTile come from Kotlin synthetics on itemView. adapterPosition
            // is read at click time, so the reported index follows the item if it moved after
            // binding. It is RecyclerView.NO_POSITION (-1) if the item was removed, and the second
            // argument is always false.
            tvTile.setOnClickListener {
                ivDelete.visibility = View.GONE
                cvTile.setBackgroundResource(R.drawable.grid_default_background)
                onClick.invoke(holder.adapterPosition, false)
            }


            // Both branches set color, background and font, so a recycled view never keeps the
            // previous cell's styling.
            if (item.buttonClicked) {
                tvTile.setTextColor(resources.getColor(R.color.black))
                tvTile.setBackgroundResource(R.drawable.onboarding_tile_background)
                tvTile.typeface = ResourcesCompat.getFont(context, R.font.montserratsemibold)

            } else {
                tvTile.setTextColor(resources.getColor(R.color.color_text_black))
                tvTile.setBackgroundResource(R.drawable.grid_default_background)
                tvTile.typeface = ResourcesCompat.getFont(context, R.font.montserratmedium)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): TilesViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.tiles_delegate, parent, false)
        return TilesViewHolder(
            view
        )
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is BmrTileCell
    }

    class TilesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val cvTile: CardView = itemView.findViewById(R.id.cvTile)
        private val tvTile: AppCompatTextView = itemView.findViewById(R.id.tvTile)
        private val etTile: AppCompatEditText = itemView.findViewById(R.id.etTile)
        private val ivDelete: AppCompatImageView = itemView.findViewById(R.id.ivDelete)
    }
}
