/*
 * Renders a transformation cell as a user block plus a swipeable pager of pictures, in a
 * RecyclerView list built from adapter delegates. The delegate matches only TransformationItemCell
 * items, inflates the item layout and forwards each bind, ignoring payloads. The holder first
 * fills the user block and hides it when all of its parts are hidden. It then gives the pager a
 * fresh adapter, built with the activity passed in, and links a tab strip to the pager. Taps on
 * the user area reach the shared listener only when the cell has a handle.
 */
package com.seltafen.fitness.intro.delegates

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.intro.TransformationItemCell
import com.seltafen.fitness.intro.adapters.TransformationPagerAdapter
import com.seltafen.fitness.support.extension.loadCircularImage
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.google.android.material.tabs.TabLayoutMediator
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.item_transformation.view.*

class TransformationItemDelegate(val onCellClickListener: OnCellClickListner,val fragmentActivity: FragmentActivity) :
    AbsListItemAdapterDelegate<TransformationItemCell, Cell, TransformationItemDelegate.TransformationItemViewHolder>() {

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean =
        item is TransformationItemCell

    override fun onCreateViewHolder(parent: ViewGroup) =
        TransformationItemViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_transformation,
                parent,
                false
            )
        )

    override fun onBindViewHolder(
        item: TransformationItemCell,
        holder: TransformationItemViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    // Declared inner so it can reach the delegate's listener and activity.
    inner class TransformationItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Kept per holder so the link made on the previous bind can be undone before the pager is
         * rebound. It stays null until the first bind.
         */
        private var tabLayoutMediator: TabLayoutMediator? = null

        fun bind(item: TransformationItemCell) {
            itemView.run {

                tvUserName.text = item.name

                Visibility(!item.userTitle.isNullOrEmpty() || !item.handle.isNullOrEmpty(), tvHandle)

                // The if expression sets the underline bit as a side effect and also yields the
                // text. It gives the handle underlined when the title is null or empty, and
                // otherwise the title without underline. Using or and inv keeps the other paint
                // flags.
                tvHandle.text = if (item.userTitle.isNullOrEmpty()) {
                    tvHandle.paintFlags = tvHandle.paintFlags or Paint.UNDERLINE_TEXT_FLAG
                    item.handle
                } else {
                    tvHandle.paintFlags = tvHandle.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
                    item.userTitle
                }
                tvTransformationTitle.text = item.title
                tvTransformationSubtitle.text = item.story
                Visibility(!item.userTitle.isNullOrEmpty() || !item.handle.isNullOrEmpty(), tvHandle)

                Visibility(!item.name.isNullOrEmpty(), tvUserName)
                Visibility(!item.title.isNullOrEmpty(), tvTransformationTitle)
                Visibility(!item.story.isNullOrEmpty(), tvTransformationSubtitle)
                Visibility(!item.url.isNullOrEmpty(), holderImage)

                // Hide the whole user block when none of its parts is shown
                if (tvHandle.visibility == View.GONE &&
                    holderImage.visibility == View.GONE &&
                    tvUserName.visibility == View.GONE &&
                    tvTransformationTitle.visibility == View.GONE &&
                    tvTransformationSubtitle.visibility == View.GONE
                ) {
                    // The check above runs only after all five views have been set, because
                    // reading their visibility any earlier would see states left by the previous
                    // item.
                    Visibility(false, userDetailContainer)
                } else {
                    Visibility(true, userDetailContainer)
                }

                // The container was already toggled by the url; ivImage is only turned on here.
                if (!item.url.isNullOrEmpty()) {
                    Visibility(true, ivImage)
                    ivImage.loadCircularImage(item.url)
                }


                // Detaching first unlinks the tab strip from the old adapter before that adapter
                // is replaced.
                tabLayoutMediator?.detach()
                pager.adapter =
                    TransformationPagerAdapter(fragmentActivity, item.pics)
                // Null pics count as 0, so the tabs show only for two or more pictures. For
                // example, 3 pictures show the tabs, while 1 picture or null hides them.
                Visibility((item.pics?.size?:0) > 1, tabLayout)
                // The empty configure lambda leaves each tab without text. attach builds the tabs
                // from the pager's pages and keeps them in step with swipes.
                tabLayoutMediator = TabLayoutMediator(tabLayout,pager){_,_->}.also { it.attach() }
                if (!item.handle.isNullOrEmpty()){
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
                } else{
                    tvHandle.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        0,
                        0
                    )
                    // Clearing the listeners and the icon stops a recycled row from keeping them
                    // from an earlier item that had a handle.
                    holderImage.setOnClickListener(null)
                    tvUserName.setOnClickListener(null)
                    tvHandle.setOnClickListener(null)
                }
            }
        }
    }
}
