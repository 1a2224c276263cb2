/*
 * Shows a trainer's profile picture banner for ProfilePicCell entries. Each bind shows either a
 * photo or a text avatar, shows the edit button only when the cell is editable, and sends taps on
 * the photo, avatar or edit button to one optional callback. The delegate keeps the most recently
 * created holder in profiePicViewHolder, so outside code can call showLoader on it. Reading that
 * field before any holder is created throws UninitializedPropertyAccessException.
 */
package com.seltafen.fitness.modules.profile.view.delegate.aboutTrainerDelegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.profile.cell.ProfilePicCell
import com.seltafen.fitness.support.extension.loadImagePlaceHolder
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.extension.textAvatar
import com.seltafen.fitness.support.utils.optimizedImageUrl
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * The callback receives an empty string, the bound cell and the holder's adapter position. With
 * the default null, taps are ignored.
 */
class TrainerProfilePicDelegate(
    internal val clickListener: ((String, Cell, Int) -> Unit)? = null
) :
    AbsListItemAdapterDelegate<ProfilePicCell, Cell, TrainerProfilePicDelegate.CardAdapterViewHolder>() {
    /**
     * This field is reassigned in every onCreateViewHolder, so it points to the last holder
     * created, which is not necessarily the one now showing the cell.
     */
    lateinit var profiePicViewHolder: CardAdapterViewHolder
    override fun onCreateViewHolder(parent: ViewGroup): CardAdapterViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_trainer_profile_pic_banner, parent, false)
        profiePicViewHolder = CardAdapterViewHolder(view)
        return profiePicViewHolder
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is ProfilePicCell
    }

    override fun onBindViewHolder(
        item: ProfilePicCell,
        holder: CardAdapterViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    /**
     * The class is inner so its click handlers can reach the delegate's clickListener.
     */
    inner class CardAdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * This only toggles the spinner, and the next bind hides it again.
         */
        fun showLoader(show: Boolean) {
            if (show) {
                itemView.findViewById<ProgressBar>(R.id.iv_pp_loader).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ProgressBar>(R.id.iv_pp_loader).visibility = View.GONE
            }
        }

        fun bind(item: ProfilePicCell) {
            // The loader is reset on every bind, so any spinner started through showLoader
            // disappears once the cell is rebound.
            itemView.findViewById<ProgressBar>(R.id.iv_pp_loader).visibility = View.GONE
            if (item.editable) {

                itemView.findViewById<ConstraintLayout>(R.id.clEditButton).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ConstraintLayout>(R.id.clEditButton).visibility = View.GONE
            }
            // A non-null downloadRef selects the photo path, but the URL comes from picUrl. The
            // two image views are always left with exactly one of them visible.
            if (item.downloadRef != null) {
                itemView.findViewById<AppCompatImageView>(R.id.ivUserImage).let {
                    it.loadImagePlaceHolder(
                        optimizedImageUrl(item.picUrl), R.drawable.ic_placeholder_big
                    )
                }
                itemView.findViewById<AppCompatImageView>(R.id.ivUserImage).visibility = View.VISIBLE
                itemView.findViewById<AppCompatImageView>(R.id.ivUserAvtar).visibility = View.GONE

            } else {
                // Without a downloadRef, an avatar is drawn from the name, and the photo view is
                // hidden so stale images from recycled holders do not show.
                itemView.findViewById<AppCompatImageView>(R.id.ivUserAvtar).textAvatar(item.name)
                itemView.findViewById<AppCompatImageView>(R.id.ivUserImage).visibility = View.GONE
                itemView.findViewById<AppCompatImageView>(R.id.ivUserAvtar).visibility = View.VISIBLE

            }

            // All three targets send identical arguments, so the callback cannot tell which one
            // was tapped. adapterPosition is read at tap time and can be RecyclerView.NO_POSITION
            // (-1) if the holder is no longer bound.
            itemView.findViewById<AppCompatImageView>(R.id.ivUserAvtar).setSafeOnClickListener {
                clickListener?.invoke("", item, adapterPosition)
            }

            itemView.findViewById<AppCompatImageView>(R.id.ivUserImage).setSafeOnClickListener {
                clickListener?.invoke("", item, adapterPosition)

            }
            itemView.findViewById<ConstraintLayout>(R.id.clEditButton).setSafeOnClickListener {
                clickListener?.invoke("", item, adapterPosition)
            }
        }
    }


}
