/*
 * Renders one testimonial card: quote text, an optional round photo, a user name and a handle
 * line. The delegate claims TestimonialItemCell items and inflates the card layout. Unless the
 * cell fills the width, it narrows the card to 85% of the screen and then calls the holder's bind.
 * bind sets the visibility of each optional view and sets or clears the handle's underline, icon
 * and per-view click listeners on every call, so these do not carry over from the previous item.
 * All taps report the cell to the same OnCellClickListner.
 */
package com.seltafen.fitness.intro.delegates

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.R
import com.seltafen.fitness.intro.TestimonialItemCell
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.loadCircularImage
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class IntroTestimonialItemDelegate(val onCellClickListener: OnCellClickListner) :
    AbsListItemAdapterDelegate<TestimonialItemCell, Cell, IntroTestimonialItemDelegate.IntroTestimonialItemHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is TestimonialItemCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): IntroTestimonialItemHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_intro_testimonial, parent, false)
        return IntroTestimonialItemHolder(view);
    }

    override fun onBindViewHolder(
        item: TestimonialItemCell,
        holder: IntroTestimonialItemHolder,
        payloads: MutableList<Any?>
    ) {

        // For example, a 1080 px wide screen gives a card width of 918 px.
        if (!item.fillWidth) {
            val width = (getScreenWidth() * 0.85).toInt()
            holder.itemView.layoutParams.width = width
        }
        holder.bind(item)
    }

    inner class IntroTestimonialItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: TestimonialItemCell) {
            itemView.run {
                findViewById<AppCompatTextView>(R.id.tvTestimonial).text = item.testimonial
                // The photo holder is shown only for a non-empty url.
                Visibility(
                    !(item.url.isNullOrEmpty()),
                    findViewById<CardView>(R.id.holderImage)
                )

                // When a URL exists, this second call also shows the image view itself before the
                // circular load starts.
                if (!item.url.isNullOrEmpty()) {

                    Visibility(
                        true,
                        findViewById<CardView>(R.id.holderImage),
                        findViewById<AppCompatImageView>(R.id.ivImage)
                    )

                    findViewById<AppCompatImageView>(R.id.ivImage).loadCircularImage(item.url)

                }
                // An empty or null name hides the name view; the text is still assigned below.
                Visibility(
                    !(item.name.isNullOrEmpty()),
                    findViewById<AppCompatTextView>(R.id.tvUserName)
                )
                findViewById<AppCompatTextView>(R.id.tvUserName).text = item.name

                // The underline is added when there is no userTitle, which is when the line shows
                // the handle. Otherwise the inverted flag clears it, which matters because
                // paintFlags persist on a recycled view.
                if (item.userTitle.isNullOrEmpty()) {
                    findViewById<AppCompatTextView>(R.id.tvHandle).paintFlags = findViewById<AppCompatTextView>(R.id.tvHandle).paintFlags or Paint.UNDERLINE_TEXT_FLAG
                } else {
                    findViewById<AppCompatTextView>(R.id.tvHandle).paintFlags = findViewById<AppCompatTextView>(R.id.tvHandle).paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                }
                // userTitle wins over handle. With userTitle "Coach" and handle "@name", the line
                // reads Coach without an underline; with only the handle, it reads @name
                // underlined.
                findViewById<AppCompatTextView>(R.id.tvHandle).text =
                    if (!item.userTitle.isNullOrEmpty()) item.userTitle else item.handle
                // The handle line is hidden only when both userTitle and handle are null or empty.
                Visibility(
                    !(item.userTitle.isNullOrEmpty() && item.handle.isNullOrEmpty()),
                    findViewById<AppCompatTextView>(R.id.tvHandle)
                )
                // The handle alone decides the trailing Instagram icon and whether photo, name and
                // handle line react to taps. The icon shows even when userTitle is the text
                // displayed.
                if (!item.handle.isNullOrEmpty()) {
                    findViewById<AppCompatTextView>(R.id.tvHandle).setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_instagram_small,
                        0
                    )
                    findViewById<CardView>(R.id.holderImage).setOnClickListener {
                        onCellClickListener.onCellClick(item)
                    }

                    findViewById<AppCompatTextView>(R.id.tvUserName).setOnClickListener {
                        onCellClickListener.onCellClick(item)
                    }

                    findViewById<AppCompatTextView>(R.id.tvHandle).setOnClickListener {
                        onCellClickListener.onCellClick(item)
                    }

                } else {
                    // Without a handle, the icon and the three per-view listeners are removed
                    // explicitly, so a recycled card does not keep them from an item that had a
                    // handle.
                    findViewById<AppCompatTextView>(R.id.tvHandle).setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        0,
                        0
                    )
                    findViewById<CardView>(R.id.holderImage).setOnClickListener(null)

                    findViewById<AppCompatTextView>(R.id.tvUserName).setOnClickListener(null)

                    findViewById<AppCompatTextView>(R.id.tvHandle).setOnClickListener(null)
                }

                // The card itself always gets a listener, so tapping anywhere on it reports the
                // item even when there is no handle.
                setOnClickListener {
                    onCellClickListener.onCellClick(item)
                }
            }
        }

    }

}
