/*
 * Renders a testimonial cell as a row in a RecyclerView list built from adapter delegates. The
 * delegate claims only TestimonialItemCell items and inflates the item layout into a holder. It
 * forwards every bind to the holder and ignores payloads, so each update redraws the whole row.
 * The holder fills the text, avatar and handle views from the cell, and sends taps on the user
 * area to the listener given to the delegate.
 */
package com.seltafen.fitness.intro.delegates

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.intro.TestimonialItemCell
import com.seltafen.fitness.support.extension.loadCircularImage
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.item_testimonial.view.*

class TestimonialItemDelegate(val onCellClickListener: OnCellClickListner) :
    AbsListItemAdapterDelegate<TestimonialItemCell, Cell, TestimonialItemDelegate.TestimonialItemViewHolder>() {

    // The shared adapter picks this delegate by item type alone; the list and position are not
    // consulted.
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean =
        item is TestimonialItemCell

    // attachToRoot is false so RecyclerView can attach the row to the parent itself.
    override fun onCreateViewHolder(parent: ViewGroup) =
        TestimonialItemViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_testimonial,
                parent,
                false
            )
        )

    override fun onBindViewHolder(
        item: TestimonialItemCell,
        holder: TestimonialItemViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    // Declared inner so its click handlers can reach the delegate's listener.
    inner class TestimonialItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        fun bind(item: TestimonialItemCell) {
            itemView.run {
                tvTestimonial.text = item.testimonial
                // The container follows the url; the image inside it is only switched on below,
                // never off.
                Visibility(!item.url.isNullOrEmpty(), holderImage)

                if (!item.url.isNullOrEmpty()) {
                    Visibility(true, holderImage, ivImage)
                    ivImage.loadCircularImage(item.url)
                }

                Visibility(!item.name.isNullOrEmpty(), tvUserName)
                tvUserName.text = item.name
                // The handle is shown underlined; a user title is shown plain
                if (item.userTitle.isNullOrEmpty()) {
                    // Using or and and-inv changes only the underline bit and keeps the view's
                    // other paint flags. Both branches are needed because a recycled row keeps the
                    // flags set by an earlier item.
                    tvHandle.paintFlags = tvHandle.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                } else {
                    tvHandle.paintFlags = tvHandle.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                }
                // The handle is used only when the title is null or empty. For example, title ""
                // and handle "abc" shows abc underlined.
                tvHandle.text = if (item.userTitle.isNullOrEmpty()) item.handle else item.userTitle
                Visibility(!item.userTitle.isNullOrEmpty() || !item.handle.isNullOrEmpty(), tvHandle)


                // With a handle, the avatar, the name and the handle all report this row's cell
                // when tapped.
                if (!item.handle.isNullOrEmpty()) {
                    tvHandle.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_instagram_small,
                        0
                    )
                    holderImage.setOnClickListener {
                        onCellClickListener.onCellClick(item)
                    }
                    tvUserName.setOnClickListener {
                        onCellClickListener.onCellClick(item)
                    }
                    tvHandle.setOnClickListener {
                        onCellClickListener.onCellClick(item)
                    }
                } else {
                    tvHandle.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        0,
                        0
                    )
                    // Clearing the listeners and the icon stops a recycled row from keeping the
                    // taps of an earlier item that had a handle.
                    holderImage.setOnClickListener(null)
                    tvUserName.setOnClickListener(null)
                    tvHandle.setOnClickListener(null)
                }
            }
        }
    }
}
