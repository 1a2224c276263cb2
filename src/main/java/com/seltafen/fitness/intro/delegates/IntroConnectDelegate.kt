/*
 * Renders the connect card for IntroConnectCell entries. Its two actions go to
 * IntroAdapter.OnIntroConnectListener rather than the generic cell listener. Each bind reads the
 * current trainer from TrainerRepository to tint the message and video-call icons, falling back to
 * intro_card_blue when there is no trainer or no home tint color. All texts come from keyToString,
 * called with a key and a matching string resource. The video-call row and its divider follow
 * showVideoCall, and the two containers report clicks as onBookVideoCallClicked and
 * onMessageClicked.
 */
package com.seltafen.fitness.intro.delegates

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.extension.keyToString
import com.seltafen.fitness.intro.IntroConnectCell
import com.seltafen.fitness.intro.adapters.IntroAdapter
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.core.TrainerRepository
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

class IntroConnectDelegate(val onIntroConnectListener: IntroAdapter.OnIntroConnectListener) :
    AbsListItemAdapterDelegate<IntroConnectCell, Cell, IntroConnectDelegate.IntroConnectViewHolder>() {

    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        return item is IntroConnectCell
    }

    override fun onCreateViewHolder(parent: ViewGroup): IntroConnectViewHolder {
        return IntroConnectViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_intro_connect, parent, false)
        )
    }

    override fun onBindViewHolder(
        item: IntroConnectCell,
        holder: IntroConnectViewHolder,
        payloads: MutableList<Any>
    ) {
        holder.bind(item)
    }

    inner class IntroConnectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(introConnectCell: IntroConnectCell) {
            // Strips every '#' and prepends one, so both "#1A2B3C" and "1A2B3C" reach parseColor
            // as "#1A2B3C". A null trainer or null tint leaves iconColor null.
            val iconColor = TrainerRepository.getTrainer()?.getHomeTintColor()?.let {
                Color.parseColor("#" + it.replace("#", ""))
            }
            itemView.findViewById<AppCompatTextView>(R.id.letConnectTv).text =
                itemView.context.keyToString("connectCardTitle", R.string.connectCardTitle)
            itemView.findViewById<AppCompatTextView>(R.id.tvSubTitle).text =
                itemView.context.keyToString("connectCardDescription", R.string.connectCardDescription)
            // Only the message icon has its drawable set here. The video-call icon keeps the one
            // from the layout and only receives the tint.
            itemView.findViewById<AppCompatImageView>(R.id.ivMessageImage)
                .setImageResource(R.drawable.ic_message)
            // The same fallback expression is repeated for both icons, so they always share one
            // color.
            itemView.findViewById<AppCompatImageView>(R.id.ivMessageImage)
                .setColorFilter(
                    iconColor
                        ?: ContextCompat.getColor(itemView.context, R.color.intro_card_blue)
                )
            itemView.findViewById<AppCompatImageView>(R.id.ivVideoCallImage)
                .setColorFilter(
                    iconColor
                        ?: ContextCompat.getColor(itemView.context, R.color.intro_card_blue)
                )
            itemView.findViewById<AppCompatTextView>(R.id.tvMessageTitle).text =
                itemView.context.keyToString("sendMessage", R.string.sendMessage)
            // The divider and the book-call container go to Visibility together with
            // showVideoCall, so both follow the same flag.
            Visibility(
                introConnectCell.showVideoCall,
                itemView.findViewById(R.id.messageDivider),
                itemView.findViewById(R.id.bookCallContainer)
            )
            // Attached whether or not showVideoCall is set. Like the message listener, it is
            // replaced on every bind.
            itemView.findViewById<ConstraintLayout>(R.id.bookCallContainer).setOnClickListener {
                onIntroConnectListener.onBookVideoCallClicked()
            }
            itemView.findViewById<ConstraintLayout>(R.id.sendMessageContainer).setOnClickListener {
                onIntroConnectListener.onMessageClicked()
            }

        }
    }
}
