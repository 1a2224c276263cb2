/*
 * Binds a social-links list cell into four fixed image slots of a RecyclerView row through the
 * AdapterDelegates library. The delegate claims only TrainerSocialLinksCell items, inflates
 * item_social_links for each new holder, and hands every bind to the holder's bind method. Slot k
 * takes the entry at index k of the cell's list, so entries past the fourth are never shown. Taps
 * pass the entry's url to the listener given at construction.
 */
package com.seltafen.fitness.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.OnLinkClickListener
import com.seltafen.fitness.R
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.item_social_links.view.*

class TrainerSocialLinksDelegate(
    val onLinkClickListener: OnLinkClickListener
) :
    AbsListItemAdapterDelegate<TrainerSocialLinksCell, Cell, TrainerSocialLinksDelegate.TrainerSocialLinksViewHolder>() {

    // Checking the concrete cell type lets other delegates in the same adapter take the remaining
    // Cell kinds.
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is TrainerSocialLinksCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): TrainerSocialLinksViewHolder {
        return TrainerSocialLinksViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_social_links, parent, false))
    }

    // Payloads are ignored, so every bind, partial or not, redraws all four slots.
    override fun onBindViewHolder(item: TrainerSocialLinksCell, holder: TrainerSocialLinksViewHolder, payloads: MutableList<Any>) {
        holder.bind(item)
    }

    // Declared inner so the click handlers can reach the outer onLinkClickListener.
    inner class TrainerSocialLinksViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: TrainerSocialLinksCell) = itemView.run {
            // Each slot's flag is whether the list holds an entry at that index; a null list gives
            // false for all four.
            Visibility(item.list?.getOrNull(0) != null, oneIv)
            Visibility(item.list?.getOrNull(1) != null, twoIv)
            Visibility(item.list?.getOrNull(2) != null, threeIv)
            Visibility(item.list?.getOrNull(3) != null, fourIv)

            // An absent entry skips this block entirely, leaving the slot's image and listener
            // untouched.
            item.list?.getOrNull(0)
                ?.let {
                    // A null name clears the slot's image.
                    it.name?.let { oneIv.setImageResource(it.toLinkImage().resId) } ?: oneIv.setImageDrawable(null)
                    // A null url clears the click listener for this slot; the listener captures this
                    // url.
                    it.url?.let { url -> oneIv.setOnClickListener { onLinkClickListener.onLinkClicked(url)} } ?: oneIv.setOnClickListener(null)
                }

            // Slots two to four repeat slot one's logic for indices 1, 2 and 3.
            item.list?.getOrNull(1)
                ?.let {
                    it.name?.let { twoIv.setImageResource(it.toLinkImage().resId) } ?: twoIv.setImageDrawable(null)
                    it.url?.let { url -> twoIv.setOnClickListener { onLinkClickListener.onLinkClicked(url)} } ?: twoIv.setOnClickListener(null)
                }

            item.list?.getOrNull(2)
                ?.let {
                    it.name?.let { threeIv.setImageResource(it.toLinkImage().resId) } ?: threeIv.setImageDrawable(null)
                    it.url?.let { url -> threeIv.setOnClickListener { onLinkClickListener.onLinkClicked(url)} } ?: threeIv.setOnClickListener(null)
                }

            item.list?.getOrNull(3)
                ?.let {
                    it.name?.let { fourIv.setImageResource(it.toLinkImage().resId) } ?: fourIv.setImageDrawable(null)
                    it.url?.let { url -> fourIv.setOnClickListener { onLinkClickListener.onLinkClicked(url)} } ?: fourIv.setOnClickListener(null)
                }
        }
    }
}
