/*
 * Renders the terms-and-privacy row of a RecyclerView built from adapter delegates.
 * onBindViewHolder passes each TrainerTnCCell to the holder. The holder stretches the row over the
 * space below it and shows the terms and privacy links only when their content exists. It also
 * fills in their titles and forwards taps to OnTnCAndPrivacy with the title and the content.
 */
package com.seltafen.fitness

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.profile.TrainerTnCCell
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class TrainerTnCDelegate(
    val onTnCAndPrivacy: OnTnCAndPrivacy
) : AbsListItemAdapterDelegate<TrainerTnCCell, Cell, TrainerTnCDelegate.TrainerTnCViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean =
        item is TrainerTnCCell

    override fun onCreateViewHolder(parent: ViewGroup): TrainerTnCViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_tnc_privacy, parent, false)
        return TrainerTnCViewHolder(view)
    }

    override fun onBindViewHolder(
        item: TrainerTnCCell,
        holder: TrainerTnCViewHolder,
        payloads: MutableList<Any>
    ) = holder.bind(item)


    inner class TrainerTnCViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: TrainerTnCCell) {
            // Once measured, stretch the item to fill the remaining height of the RecyclerView
            itemView.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Layout can fire before the row has a size, so the listener waits for a
                    // non-zero size and then removes itself. This way the resize runs once per
                    // bind.
                    if (itemView.measuredWidth > 0 && itemView.measuredHeight > 0) {
                        itemView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        // A detached row has no parent and is left unchanged.
                        if (itemView.parent != null) {
                            val topOffset = itemView.top
                            val p = itemView.parent
                            // The parent must be the RecyclerView, or the cast fails.
                            val parentHeight = (p as RecyclerView).height
                            val availableHeight = parentHeight - topOffset
                            // For example, a RecyclerView height of 1000 and a row top of 700
                            // leave 300. A 200-high row grows to 300, while a 400-high row keeps
                            // 400, so the row never shrinks.
                            val newHeight = Math.max(availableHeight, itemView.height)
                            // Assigning layoutParams requests a new layout, so it is skipped when
                            // the height already fits.
                            if (itemView.height != newHeight) {
                                val lp = itemView.layoutParams
                                lp.height = newHeight
                                itemView.layoutParams = lp
                            }
                        }
                    }
                }
            })
            // The flag is true only when privacyData is neither null nor empty. It is passed with
            // both the privacy text and its arrow.
            Visibility(
                item.privacyData.isNullOrEmpty().not(),
                itemView.findViewById<AppCompatTextView>(R.id.tvPrivacy),
                itemView.findViewById<AppCompatImageView>(R.id.ivNextPrivacy)
            )
            Visibility(
                item.tncData.isNullOrEmpty().not(),
                itemView.findViewById<AppCompatTextView>(R.id.tvTnCText),
                itemView.findViewById<AppCompatImageView>(R.id.ivNext)
            )
            // A null title falls back to a string resource. The same resolved title is later
            // passed to the click callback.
            val tncTitle = item.tncTitle ?: itemView.context.getString(R.string.termsCondition)
            val privacyTitle = item.privacyTitle ?: itemView.context.getString(R.string.privacyPolicy)
            itemView.findViewById<AppCompatTextView>(R.id.tvTnCText).text = tncTitle
            itemView.findViewById<AppCompatTextView>(R.id.tvPrivacy).text = privacyTitle
            itemView.findViewById<AppCompatTextView>(R.id.tvTnCText).setOnClickListener {
                // A tap does nothing while tncData is null; otherwise the callback gets the
                // resolved terms title and the content.
                item.tncData?.let { content ->
                    onTnCAndPrivacy.onContentClicked(tncTitle, content)
                }
            }
            itemView.findViewById<AppCompatTextView>(R.id.tvPrivacy).setOnClickListener {
                // A tap does nothing while privacyData is null, matching the terms link.
                item.privacyData?.let { content ->
                    onTnCAndPrivacy.onContentClicked(privacyTitle, content)
                }
            }
        }
    }
}
