/*
 * Binds a profile header cell that shows the user's name, email and avatar and whether a plan is
 * active. The delegate inflates user_profile_header for UserProfileHeader items and passes each
 * one to its view holder. The class carries a deprecation marker whose message says it is not in
 * use.
 */
package com.seltafen.fitness.modules.profile.view.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.modules.profile.cell.UserProfileHeader
import com.seltafen.fitness.modules.profile.enums.ProfileSection
import com.seltafen.fitness.support.extension.loadCircularImageView
import com.seltafen.fitness.support.glide.LocalStorageFile
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.views.CircleImageView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * setOnCellClick receives section ordinals, and this delegate only ever sends MY_PROFILE's
 * ordinal.
 */
@Deprecated(message = "Not in use")
class UserProfileHeaderDelegate(private val setOnCellClick: (Int) -> Unit) : AbsListItemAdapterDelegate<UserProfileHeader, Cell, UserProfileHeaderDelegate.UserProfileHeaderViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): UserProfileHeaderViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.user_profile_header, parent, false)
        return UserProfileHeaderViewHolder(view)
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is UserProfileHeader
    }

    override fun onBindViewHolder(item: UserProfileHeader, holder: UserProfileHeaderViewHolder, payloads: MutableList<Any>) {
        holder.bind(item)
    }

    /**
     * Declared inner, so each holder reads the delegate's setOnCellClick directly instead of
     * taking it as a constructor parameter.
     */
    inner class UserProfileHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: UserProfileHeader) {

            // A duration of exactly zero counts as no active plan; any other value, negative
            // included, shows the active-plan block.
            if (item.duration == 0) {
                itemView.findViewById<View>(R.id.no_active_plan).visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.active_plan).visibility = View.GONE
            } else {
                itemView.findViewById<View>(R.id.no_active_plan).visibility = View.GONE
                itemView.findViewById<View>(R.id.active_plan).visibility = View.VISIBLE
            }

            itemView.findViewById<AppCompatTextView>(R.id.tvUserName).text = item.userName
            itemView.findViewById<AppCompatTextView>(R.id.tvUserEmail).text = item.email

            // Only the avatar image is clickable, and the listener receives
            // ProfileSection.MY_PROFILE.ordinal, the Int position of that constant in its enum.
            itemView.findViewById<CircleImageView>(R.id.ivUserImage).setOnClickListener {
                setOnCellClick.invoke(ProfileSection.MY_PROFILE.ordinal)
            }

            // The image loads only when picUrl, imageData and downloadRef are all non-null; picUrl
            // and downloadRef form the LocalStorageFile that is passed with imageData to
            // loadCircularImageView.
            if (item.picUrl != null && item.imageData != null && item.downloadRef != null) {
                itemView.findViewById<CircleImageView>(R.id.ivUserImage)
                        .loadCircularImageView(LocalStorageFile(item.picUrl, item.downloadRef), item.imageData)
            }
        }
    }
}
