/*
 * Binds a message row much like the text sender row, but it never sets the body, links or status
 * icon. It fills only the date header, the bubble width cap and the time. A null message hides the
 * row, and updateSeen toggles the seen marker independently of bind.
 */
package com.seltafen.fitness.modules.chat.legacy.adapter.viewholder

import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.chat.legacy.adapter.ChatPagedAdapter
import com.seltafen.fitness.modules.chat.legacy.utils.ChatUtils
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.getTimeInFormat
import com.seltafen.fitness.ui.R
import com.seltafen.repository.db.entities.UserChatMessage

class SenderPagedUnknownViewHolder(view: View, val interactionListener: ChatPagedAdapter.ChatInteractionListener) : RecyclerView.ViewHolder(view) {
    private val timeFormat = "hh:mm a"

    fun bind(
        chat: UserChatMessage?, shouldShowDate: Boolean
    ) {
        // A null message hides the row rather than showing stale content from a recycled view.
        if (chat == null) {
            itemView.visibility = View.GONE

            return
        }

        // The header is shown or hidden explicitly, since a recycled row may carry the previous
        // state.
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
        // At most 80% of the screen, e.g. 720 px on a 900 px wide screen.
        container.matchConstraintMaxWidth = (getScreenWidth() * 0.8).toInt()

        itemView.findViewById<AppCompatTextView>(R.id.tvMessageTime).text = chat.date.getTimeInFormat(timeFormat)
        // Undoes any hiding done by an earlier null bind on this recycled holder.
        itemView.visibility = View.VISIBLE
    }

    fun updateSeen(shouldShow: Boolean) {
        itemView.findViewById<LinearLayout>(R.id.layout_seen).visibility = if (shouldShow) View.VISIBLE else View.GONE
    }
}
