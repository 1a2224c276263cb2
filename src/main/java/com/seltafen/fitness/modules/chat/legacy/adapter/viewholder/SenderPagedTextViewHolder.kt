/*
 * Binds one chat message into a recycled list row: an optional date header, width-capped bubble
 * text with tappable links, a status icon and the time. bind fills everything from a
 * UserChatMessage, or hides the row when the message is null. updateSeen separately toggles the
 * seen marker and can be called after bind.
 */
package com.seltafen.fitness.modules.chat.legacy.adapter.viewholder

import android.text.util.Linkify
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.chat.legacy.adapter.ChatPagedAdapter
import com.seltafen.fitness.modules.chat.legacy.utils.ChatUtils
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.getTimeInFormat
import com.seltafen.fitness.ui.R
import com.seltafen.repository.db.entities.UserChatMessage
import me.saket.bettermovementmethod.BetterLinkMovementMethod

class SenderPagedTextViewHolder(view: View, val interactionListener: ChatPagedAdapter.ChatInteractionListener) : RecyclerView.ViewHolder(view) {
    private val timeFormat = "hh:mm a"

    fun bind(
        chat: UserChatMessage?, shouldShowDate: Boolean
    ) {
        // A null message collapses the row instead of leaving the previous message's content
        // visible.
        if (chat == null) {
            itemView.visibility = View.GONE

            return
        }

        // Both branches set visibility because a recycled row keeps whatever state its earlier
        // message left.
        if (shouldShowDate) {
            itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).visibility = View.VISIBLE
            itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).text =
                    ChatUtils.getChatDate(
                            chat.date,
                            "dd MMM yyyy"
                    )
        } else {
            itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).visibility = View.GONE
        }

        // Message bubble may take at most 80% of the screen width
        val container = itemView.findViewById<AppCompatTextView>(R.id.tvMessage).layoutParams as ConstraintLayout.LayoutParams
        // Example: a screen 1080 px wide gives a maximum bubble width of 864 px.
        container.matchConstraintMaxWidth = (getScreenWidth() * 0.8).toInt()

        itemView.findViewById<AppCompatTextView>(R.id.tvMessage).text = chat.body

        // The status icon is shown only while the message is not marked as sent.
        if (chat.isSent) {
            itemView.findViewById<AppCompatImageView>(R.id.ivMessageStatus).visibility = View.GONE
        } else {
            itemView.findViewById<AppCompatImageView>(R.id.ivMessageStatus).visibility = View.VISIBLE
        }

        // Runs after the body is set, because linking works on the text already in the view.
        linkifyUrlInChat()

        itemView.findViewById<AppCompatTextView>(R.id.tvMessageTime).text = chat.date.getTimeInFormat(timeFormat)
        // Restores a row that an earlier null bind had hidden.
        itemView.visibility = View.VISIBLE
    }

    fun updateSeen(shouldShow: Boolean) {
        itemView.findViewById<LinearLayout>(R.id.layout_seen).visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    /**
     * Linkify.ALL turns web URLs, email addresses, phone numbers and map addresses into links. A
     * tap passes the URL to the listener, and returning true marks the click as handled.
     */
    private fun linkifyUrlInChat() {
        BetterLinkMovementMethod.linkify(Linkify.ALL, itemView.findViewById<AppCompatTextView>(R.id.tvMessage))
                .setOnLinkClickListener { _, url ->
                    interactionListener.onChatDeepLinkAction(url)
                    true
                }
    }
}
