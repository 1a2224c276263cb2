/*
 * Fills a recipe header row with a title, an optional description and an optional duration from a
 * FoodDetailHeaderCell, using the cell_header layout. The delegate claims FoodDetailHeaderCell
 * items, and the holder binds straight from the cell.
 */
package com.seltafen.fitness.ui.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.modules.nutrition.FoodDetailHeaderCell
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.utils.toSpannedDurationFormat
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class HeaderDelegate :
        AbsListItemAdapterDelegate<FoodDetailHeaderCell, Cell, HeaderDelegate.CardAdapterViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean =
        item is FoodDetailHeaderCell


    class CardAdapterViewHolder(itemView: View) :
        androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        fun bind(item: FoodDetailHeaderCell) = with(itemView) {
            // Visibility receives whether desc has any characters, paired with tvDesc, so a null
            // and an empty description are treated alike.
            Visibility(!item.desc.isNullOrEmpty(), findViewById(R.id.tvDesc))
            // A null header falls back to the literal "Recipe Name".
            findViewById<AppCompatTextView>(R.id.tvTitle).text = item.header ?: "Recipe Name"
            findViewById<AppCompatTextView>(R.id.tvDesc).text = item.desc ?: ""
        // A null duration counts as 0L, so both null and non-positive durations give false here.
        // For example, 90 gives true and 0 gives false.
        Visibility((item.duration?:0L)>0, findViewById(R.id.tvDuration))
            // The text is set for any non-null duration, including zero or negative ones, whose
            // view was given false just above.
            item.duration?.let {
                findViewById<AppCompatTextView>(R.id.tvDuration).text = it.toSpannedDurationFormat(context=context)
            }


        }
    }

    override fun onCreateViewHolder(parent: ViewGroup) =
        CardAdapterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_header, parent, false))

    override fun onBindViewHolder(
        item: FoodDetailHeaderCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }
}
