/*
 * Renders one program card in a RecyclerView whose items are Cell objects. isForViewType claims
 * IntroProgramsItemCell items, onCreateViewHolder inflates the card, and onBindViewHolder sizes it
 * and then calls the holder's bind. Unless the cell fills the width, the card is narrowed to a
 * share of the screen and its image height is tied to that width. bind clears and reloads the
 * image, fills the three text views and sends taps to the listener passed to the constructor.
 */
package com.seltafen.fitness.intro.delegates

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.intro.IntroProgramsItemCell
import com.seltafen.fitness.intro.adapters.IntroAdapter
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.loadImagePlaceHolder
import com.seltafen.fitness.support.utils.optimizedImageUrl
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import kotlin.math.roundToInt

class IntroProgramItemDelegate(val onCellClickListener: IntroAdapter.OnIntroProgramsListener) :
    AbsListItemAdapterDelegate<IntroProgramsItemCell, Cell, IntroProgramItemDelegate.IntroProgramItemViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is IntroProgramsItemCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): IntroProgramItemViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_intro_program, parent, false)
        return IntroProgramItemViewHolder(view)
    }

    override fun onBindViewHolder(
        item: IntroProgramsItemCell,
        holder: IntroProgramItemViewHolder,
        payloads: MutableList<Any?>
    ) {

        // Cells with fillWidth keep the width from the layout. For example, a 1080 px screen gives
        // a 918 px card.
        if (!item.fillWidth) {
            val width = (getScreenWidth() * 0.85).toInt()
            holder.itemView.layoutParams.width = width
            holder.itemView.run {
                // The image height follows the card width at a 1.6 ratio, so a 918 px card gets
                // 918 / 1.6 = 573.75, rounded to 574. The cast below throws if the inflated root
                // is not a CardView.
                findViewById<AppCompatImageView>(R.id.ivProgramImage).layoutParams.height =
                    (width / 1.6).roundToInt()
                (this as CardView).cardElevation = 8f
            }

        }
        holder.bind(item);
    }

    inner class IntroProgramItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(item: IntroProgramsItemCell) {
            itemView.run {
                // The image view is cleared first; a null imageUrl starts no load, so it stays
                // empty.
                findViewById<AppCompatImageView>(R.id.ivProgramImage).setImageDrawable(null)
                // A present URL goes through optimizedImageUrl before loading, and the big
                // placeholder shows until the image arrives.
                item.imageUrl?.let { url ->
                    findViewById<AppCompatImageView>(R.id.ivProgramImage).loadImagePlaceHolder(
                        optimizedImageUrl(url),
                        R.drawable.ic_placeholder_big
                    )
                }

                findViewById<AppCompatTextView>(R.id.tv_title).text = item.title
                findViewById<AppCompatTextView>(R.id.tvDuration).text = item.duration
                findViewById<AppCompatTextView>(R.id.tvSubTitle).text  = item.subtitle
                // The listener is replaced on each bind, so a recycled card reports the item it
                // now shows.
                setOnClickListener {
                    onCellClickListener.onProgramSelected(item)
                }
            }

        }
    }
}
