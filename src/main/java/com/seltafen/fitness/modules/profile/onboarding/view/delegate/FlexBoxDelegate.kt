/*
 * Shows FlexCell items as chips in an AdapterDelegates RecyclerView adapter and leaves all binding
 * to FlexViewHolder. The delegate hands its two callbacks to each holder at creation. bind sets
 * the chip text, shows the delete circle and cross only for cancelable cells, and styles the chip
 * by isSelected. Taps on a cancelable chip go to onDeleteItemClick, and taps on any other chip go
 * to onItemClick. A tap on the circle always deletes. Every callback reports the position captured
 * when the holder was bound.
 */
package com.seltafen.fitness.modules.profile.onboarding.view.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.profile.onboarding.cell.FlexCell
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.flex_box_item.view.*

class FlexBoxDelegate(
    private val onItemClick: ((Int) -> Unit),
    private val onDeleteItemClick: ((Int) -> Unit)
) :
    AbsListItemAdapterDelegate<FlexCell, Cell, FlexBoxDelegate.FlexViewHolder>() {
    override fun onBindViewHolder(
        item: FlexCell,
        holder: FlexViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup): FlexViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.flex_box_item, parent, false)
        return FlexViewHolder(view, onItemClick, onDeleteItemClick)
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is FlexCell
    }

    class FlexViewHolder(
        itemView: View,
        private val onItemClick: ((Int) -> Unit),
        private val onDeleteItemClick: ((Int) -> Unit)
    ) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: FlexCell) {
            // Captured once per bind, so both listeners keep reporting this value even if the item
            // moves, until the holder is bound again.
            val pos = position
            itemView.apply {
                tvFlexItem.text = item.value
                if (item.cancelable) {
                    circularView.visibility = View.VISIBLE
                    ivCross.visibility = View.VISIBLE
                } else {
                    circularView.visibility = View.GONE
                    ivCross.visibility = View.GONE
                    // setPadding takes pixels: 5 px left and right, 0 top and bottom, for chips
                    // without the cross.
                    tvFlexItem.setPadding(5, 0, 5, 0)
                }

                // Both branches set background, text color and font, so a recycled chip never
                // shows the previous cell's selection style.
                if (item.isSelected) {
                    setBackgroundResource(R.drawable.round_purple_corners_white_body)
                    tvFlexItem.setTextColor(resources.getColor(R.color.fd_highlight))
                    tvFlexItem.typeface = ResourcesCompat.getFont(context, R.font.montserratsemibold)
                } else {
                    setBackgroundResource(R.drawable.round_grey_corners_white_body)
                    tvFlexItem.setTextColor(resources.getColor(R.color.color_text_black))
                    tvFlexItem.typeface = ResourcesCompat.getFont(context, R.font.montserratmedium)
                }

                // For a cancelable chip, a tap anywhere on it deletes, not only a tap on the
                // circle.
                setOnClickListener {
                    if (item.cancelable) {
                        onDeleteItemClick.invoke(pos)
                    } else {
                        onItemClick.invoke(pos)
                    }
                }

                circularView.setOnClickListener {
                    onDeleteItemClick.invoke(pos)
                }
            }
        }
    }
}
