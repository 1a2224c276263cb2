/*
 * Displays a profile picture row in a RecyclerView through adapter delegates. onCreateViewHolder
 * inflates the row and keeps the newly created holder in profiePicViewHolder, so outside code can
 * call showLoader on it. On each bind, the holder either loads the picture, when downloadRef is
 * set, or fills in the name's initials. All three tappable views forward the bound cell and its
 * position to the optional clickListener.
 */
package com.seltafen.fitness.modules.profile.view.delegate.editProfileDelegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.profile.cell.ProfilePicCell
import com.seltafen.fitness.support.extension.loadCircularImage
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.glide.LocalStorageFile
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.initials
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.cell_user_profile_pic.view.*

class ProfilePicDelegate(
    private val clickListener: (
    (
        actionKey: String,
        data: Cell?,
        position: Int
    ) -> Unit)? = null,
) : AbsListItemAdapterDelegate<ProfilePicCell, Cell, ProfilePicDelegate.CardAdapterViewHolder>() {
    // lateinit, so reading it before onCreateViewHolder has run throws. If several holders are
    // created, only the last one is kept.
    lateinit var profiePicViewHolder: CardAdapterViewHolder

    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.cell_user_profile_pic, parent, false)
        profiePicViewHolder = CardAdapterViewHolder(view)
        return profiePicViewHolder
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean =
        item is ProfilePicCell

    override fun onBindViewHolder(
        item: ProfilePicCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class CardAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: ProfilePicCell) = with(itemView) {
            // Every bind hides the loader, so a loader turned on through showLoader is cleared
            // when the row is rebound.
            iv_pp_loader.isVisible = false
            clEditButton.isVisible = item.editable

            Visibility(
                false,
                ivUserImage,
                placeholderInitials
            )

            // This same non-null downloadRef check decides below whether the image is loaded or
            // the initials are set.
            val visible = item.downloadRef != null

            Visibility(visible, ivUserImage)

            Visibility(!visible, placeholderInitials)

            if (item.downloadRef != null) {
                ivUserImage.loadCircularImage(
                    LocalStorageFile(item.picUrl, item.downloadRef),
                    item.imageData
                )
            } else {
                // With no downloadRef and an empty name, the initials text is not set, so a
                // recycled view keeps the text from its earlier bind.
                if (item.name.isNotEmpty())
                    placeholderInitials.text = item.name.initials()
            }

            placeholderInitials.setSafeOnClickListener {
                // All three views send the same empty action key, so the listener cannot tell
                // which one was tapped. adapterPosition is read when the click happens, not when
                // the row is bound.
                clickListener?.invoke("", item, adapterPosition)
            }

            ivUserImage.setSafeOnClickListener {
                clickListener?.invoke("", item, adapterPosition)
            }

            clEditButton.setSafeOnClickListener {
                clickListener?.invoke("", item, adapterPosition)
            }
        }

        fun showLoader(show: Boolean) {
            if (show) {
                itemView.iv_pp_loader.isVisible = true
            } else {
                itemView.iv_pp_loader.isVisible = false
            }
        }
    }
}
