/*
 * Renders the OptionCell items of a mixed Cell list as selectable tiles inside a RecyclerView
 * adapter built from delegates. Each bind styles the tile by its selected state and shows the
 * delete icon for user-added options. Taps go back through the two listeners given to the
 * constructor: tile and text-field taps go to onCellClickListner, and delete taps go to
 * tileQuestListener.
 */
package com.seltafen.fitness.questionaire

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.seltafen.repository.data.OptionCell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class TileQuestDelegate(val onCellClickListner: OnCellClickListner, val tileQuestListener: TileQuestAdapter.TileQuestListener) : AbsListItemAdapterDelegate<OptionCell, Cell, TileQuestDelegate.CardAdapterViewHolder>() {

    /**
     * Claims only OptionCell items, so other Cell kinds must be handled by other delegates in the
     * same adapter.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is OptionCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        val rootView = inflater.inflate(R.layout.tiles_delegate, parent, false)
        return CardAdapterViewHolder(rootView)
    }

    /**
     * Payloads are ignored, so every update rebinds the whole tile.
     */
    override fun onBindViewHolder(item: OptionCell, holder: CardAdapterViewHolder, payloads: MutableList<Any>) {
        holder.bind(item)
    }

    /**
     * Inner so that the holder can reach the delegate's listeners.
     */
    inner class CardAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        @SuppressLint("SetTextI18n")
        fun bind(item: OptionCell) {
            itemView.findViewById<AppCompatTextView>(R.id.tvTile).text = item.option
            // A null isSelected counts as not selected, which gives the dark default text, default
            // background and medium font instead of black text, the tile background and the
            // semibold font.
            if (item.isSelected == true) {
                itemView.findViewById<AppCompatTextView>(R.id.tvTile)
                    .setTextColor(itemView.resources.getColor(R.color.black))
                itemView.findViewById<AppCompatTextView>(R.id.tvTile)
                    .setBackgroundResource(R.drawable.onboarding_tile_background)

                itemView.findViewById<AppCompatTextView>(R.id.tvTile).typeface =
                    ResourcesCompat.getFont(itemView.context, R.font.montserratsemibold);

            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tvTile)
                    .setTextColor(itemView.resources.getColor(R.color.color_text_black))
                itemView.findViewById<AppCompatTextView>(R.id.tvTile)
                    .setBackgroundResource(R.drawable.grid_default_background)
                itemView.findViewById<AppCompatTextView>(R.id.tvTile).typeface =
                    ResourcesCompat.getFont(itemView.context, R.font.montserratmedium);

            }
            // A null isUserAdded is passed as false.
            Visibility(item.isUserAdded==true,itemView.findViewById<AppCompatImageView>(R.id.ivDelete))

            // Listeners are replaced on every bind, so a recycled holder reports the item it
            // currently shows.
            itemView.findViewById<AppCompatImageView>(R.id.ivDelete).setOnClickListener {
                tileQuestListener.onDelete(item)
            }
            itemView.findViewById<AppCompatTextView>(R.id.tvTile).setOnClickListener {

                onCellClickListner.onCellClick(item)
            }

            // Tapping the text field reports the same click as tapping the tile.
            itemView.findViewById<AppCompatEditText>(R.id.etTile).setOnClickListener {

                onCellClickListner.onCellClick(item)
            }


        }

    }
}
