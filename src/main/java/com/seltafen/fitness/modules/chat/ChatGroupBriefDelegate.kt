/*
 * Renders ChatGroupBrief rows inside a mixed Cell list for an adapter-delegates adapter.
 * isForViewType claims those items, onCreateViewHolder inflates the row, and onBindViewHolder
 * passes each item to the holder's bind. bind fills every view and reports taps to the listener
 * given to the constructor.
 */
package com.seltafen.fitness.modules.chat

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.firstAndLastInitials
import com.seltafen.fitness.ui.R
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.interfaces.OnCellClickListner
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlin.math.min

/**
 * One channel in the groups list: picture or initials, name, last message, time and unread badge.
 */
class ChatGroupBriefDelegate(val onCellClickListner: OnCellClickListner) :
    AbsListItemAdapterDelegate<ChatGroupBrief, Cell, ChatGroupBriefDelegate.ChatGroupBriefViewHolder>() {

    /**
     * The delegate is chosen by item type alone; position and the rest of the list are never read.
     */
    override fun isForViewType(item: Cell, items: MutableList<Cell>, position: Int): Boolean {
        return item is ChatGroupBrief
    }

    override fun onCreateViewHolder(parent: ViewGroup): ChatGroupBriefViewHolder {
        return ChatGroupBriefViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chat_group_brief, parent, false)
        )
    }

    override fun onBindViewHolder(
        item: ChatGroupBrief,
        holder: ChatGroupBriefViewHolder,
        payloads: MutableList<Any>,
    ) {
        // Payloads are ignored, so every rebind, partial or full, redraws the whole row.
        holder.bind(item)
    }

    inner class ChatGroupBriefViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: ChatGroupBrief) {
            val image = itemView.findViewById<AppCompatImageView>(R.id.ivGroupImage)
            val initials = itemView.findViewById<AppCompatTextView>(R.id.placeholderInitials)
            val badge = itemView.findViewById<AppCompatTextView>(R.id.badgeTv)
            // Exactly one of picture and initials is visible. A null or empty groupImage shows the
            // initials of groupName, and any other value is loaded into the image view.
            Visibility(!item.groupImage.isNullOrEmpty(), image)
            Visibility(item.groupImage.isNullOrEmpty(), initials)
            if (item.groupImage.isNullOrEmpty()) initials.text = item.groupName.firstAndLastInitials()
            else image.loadImage(item.groupImage)
            itemView.findViewById<AppCompatTextView>(R.id.groupNameTv).text = item.groupName
            itemView.findViewById<AppCompatTextView>(R.id.lastMessageTv).text = item.lastMessage
            itemView.findViewById<AppCompatTextView>(R.id.timestampTv).text = item.timestamp
            // The badge hides at zero and its text is capped at 99, so 5 unread shows "5" and 250
            // shows "99".
            Visibility(item.unreadCount > 0, badge)
            badge.text = min(item.unreadCount, 99).toString()
            // The click listener is set again on every bind, so a recycled row reports the item it
            // now shows.
            itemView.setOnClickListener { onCellClickListner.onCellClick(item) }
        }
    }
}
