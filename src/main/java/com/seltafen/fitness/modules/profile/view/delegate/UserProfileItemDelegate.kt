/*
 * Binds the tappable rows of the profile menu: the delegate inflates user_profile_item for
 * UserProfileItem cells, and the holder sets the badge, the title icon, the trailing arrow icon,
 * the title, the bottom border and a click that reports item.type. The arrow's visibility comes
 * from three checks in order. Google Fit status decides it for the GOOGLE_FIT row, and
 * requiredNextImage decides it for other rows. FitBit authorization is checked last and overrides
 * the earlier result for the FITBIT row.
 */
package com.seltafen.fitness.modules.profile.view.delegate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.modules.profile.cell.UserProfileItem
import com.seltafen.fitness.modules.profile.enums.ProfileSection
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.repository.fitbit.FitBitApiManager
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

/**
 * setOnCellClick receives item.type, an Int that is compared against ProfileSection ordinals
 * during binding.
 */
class UserProfileItemDelegate(private val setOnCellClick: (Int)-> Unit) : AbsListItemAdapterDelegate<UserProfileItem, Cell, UserProfileItemDelegate.UserProfileItemViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup): UserProfileItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.user_profile_item, parent, false)
        return UserProfileItemViewHolder(view, setOnCellClick)
    }

    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is UserProfileItem
    }

    override fun onBindViewHolder(item: UserProfileItem, holder: UserProfileItemViewHolder, payloads: MutableList<Any>) {
        holder.bind(item)
    }

    class UserProfileItemViewHolder(itemView: View, private val setOnCellClick: (Int)-> Unit) : RecyclerView.ViewHolder(itemView) {

        fun bind(item: UserProfileItem) {

            Visibility(item.showBadge, itemView.findViewById<AppCompatImageView>(R.id.ivBadge))

            // titleImage and nextImage are drawable resource ids, resolved against the row's
            // context on every bind.
            val ImageView = ContextCompat.getDrawable(itemView.context, item.titleImage)
            itemView.findViewById<AppCompatImageView>(R.id.ivItemImage).setImageDrawable(ImageView)

            val ivImageRight = ContextCompat.getDrawable(itemView.context, item.nextImage)
            itemView.findViewById<AppCompatImageView>(R.id.ivNext).setImageDrawable(ivImageRight)

            // Uses ?. on the title view, unlike the other lookups, so a layout without tvItemText
            // leaves the title unset instead of throwing.
            itemView.findViewById<AppCompatTextView>(R.id.tvItemText)?.text = item.titleText

            // The whole row layout is the click target, and it reports the type captured from the
            // item bound most recently.
            itemView.findViewById<ConstraintLayout>(R.id.userProfileLayout).setOnClickListener {
                setOnCellClick.invoke(item.type)
            }

            // INVISIBLE keeps the border's space in the layout while hiding it.
            if(!item.bottomBar){
                itemView.findViewById<View>(R.id.bottomBorder).visibility = View.INVISIBLE
            }else{
                itemView.findViewById<View>(R.id.bottomBorder).visibility = View.VISIBLE
            }

            // For example, a GOOGLE_FIT row shows the arrow only while checkGoogleFitStatus
            // returns true, whatever requiredNextImage says.
            if (item.type == ProfileSection.GOOGLE_FIT.ordinal ) {
                if (GoogleFitApi.checkGoogleFitStatus(itemView.context)) {
                    itemView.findViewById<AppCompatImageView>(R.id.ivNext).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<AppCompatImageView>(R.id.ivNext).visibility = View.GONE
                }
            } else if(item.requiredNextImage) {
                itemView.findViewById<AppCompatImageView>(R.id.ivNext).visibility = View.VISIBLE
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.ivNext).visibility = View.GONE
            }

            // This runs after the block above, so for a FITBIT row authorization decides the
            // arrow: VISIBLE when authorized, otherwise INVISIBLE, which keeps its space rather
            // than using GONE.
            if(item.type == ProfileSection.FITBIT.ordinal){
                if(FitBitApiManager.isAuthorized()){
                    itemView.findViewById<AppCompatImageView>(R.id.ivNext).visibility = View.VISIBLE
                }else{
                    itemView.findViewById<AppCompatImageView>(R.id.ivNext).visibility = View.INVISIBLE
                }
            }

        }

    }
}
