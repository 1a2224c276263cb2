/*
 * Renders the footer row of a profile list built from Cell items through the AdapterDelegates
 * library: the delegate claims only UserProfileFooter items, inflates user_profile_footer and
 * passes each item to its view holder. The holder fills two boxes, leftBox and rightBox, which
 * share the child ids tvItemText and ivNext, so each lookup first finds the box and then searches
 * inside it. A side's arrow shows only when that side has a link. Tapping a box hands that side's
 * text and link to the optional listener given to the delegate.
 */
package com.seltafen.fitness.modules.profile.view.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.modules.profile.cell.UserProfileFooter
import com.seltafen.fitness.modules.profile.models.ProfileFooter
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * The listener is optional; when it is null, taps on either box are accepted but do nothing.
 */
class UserProfileFooterDelegate(private val clickListener:((source: String, link: String)->Unit)? = null) :
        AbsListItemAdapterDelegate<UserProfileFooter, Cell, UserProfileFooterDelegate.UserProfileFooterViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): UserProfileFooterViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.user_profile_footer, parent, false)
        return UserProfileFooterViewHolder(view, clickListener)
    }

    /**
     * The decision rests on the item's type alone; the list and position are not consulted.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is UserProfileFooter
    }

    override fun onBindViewHolder(item: UserProfileFooter, holder: UserProfileFooterViewHolder, payloads: MutableList<Any>) {
        holder.bind(item)
    }

    class UserProfileFooterViewHolder(itemView: View, private val clickListener:((source: String, link: String)->Unit)? = null) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: UserProfileFooter) {
            val footerData = item.footer
            // Both branches write the text, so a recycled holder never keeps the previous item's
            // text when this side is null or blank.
            if(!footerData.leftText.isNullOrBlank()){
                itemView.findViewById<View>(R.id.leftBox)
                        .findViewById<AppCompatTextView>(R.id.tvItemText)
                        .text = footerData.leftText
            } else {
                itemView.findViewById<View>(R.id.leftBox)
                        .findViewById<AppCompatTextView>(R.id.tvItemText)
                        .text = ""
            }

            if(!footerData.rightText.isNullOrBlank()){
                itemView.findViewById<View>(R.id.rightBox)
                        .findViewById<AppCompatTextView>(R.id.tvItemText)
                        .text = footerData.rightText
            } else {
                itemView.findViewById<View>(R.id.rightBox)
                        .findViewById<AppCompatTextView>(R.id.tvItemText)
                        .text = ""
            }

            // GONE rather than INVISIBLE, so a side without a link takes no layout space for its
            // arrow.
            if(!footerData.leftLink.isNullOrBlank()){
                itemView.findViewById<View>(R.id.leftBox)
                        .findViewById<AppCompatImageView>(R.id.ivNext)
                        .visibility = View.VISIBLE
            } else {
                itemView.findViewById<View>(R.id.leftBox)
                        .findViewById<AppCompatImageView>(R.id.ivNext)
                        .visibility = View.GONE
            }

            if(!footerData.rightLink.isNullOrBlank()){
                itemView.findViewById<View>(R.id.rightBox)
                        .findViewById<AppCompatImageView>(R.id.ivNext)
                        .visibility = View.VISIBLE
            } else {
                itemView.findViewById<View>(R.id.rightBox)
                        .findViewById<AppCompatImageView>(R.id.ivNext)
                        .visibility = View.GONE
            }

            // The listener fires whenever leftLink is non-null, so a blank but non-null link still
            // triggers it.
            itemView.findViewById<View>(R.id.leftBox).setOnClickListener {
                footerData.leftLink?.let { link -> clickListener?.invoke(footerData.leftText!!, link) }
            }

            itemView.findViewById<View>(R.id.rightBox).setOnClickListener {
                footerData.rightLink?.let { link -> clickListener?.invoke(footerData.rightText!!, link) }
            }

            // The top border is hidden only when all four fields are null or blank; for example, a
            // footer with only rightLink set keeps its border.
            if(isFooterDataEmpty(footerData)){
                itemView.findViewById<View>(R.id.topBorder)
                    .visibility =View.INVISIBLE
            }
        }

        /**
         * True only if every text and link is null or blank, and whitespace-only strings count as
         * blank.
         */
        private fun isFooterDataEmpty(footerData: ProfileFooter):Boolean{
            return footerData.leftText.isNullOrBlank() && footerData.rightText.isNullOrBlank()
                    && footerData.leftLink.isNullOrBlank() && footerData.rightLink.isNullOrBlank()
        }
    }
}
