/*
 * Binds one received chat message into a RecyclerView row: a date header, message text capped at
 * 80% of the screen width, a time label, an optional action button, the sender's avatar or
 * initials and the author styling. bind is the entry point. It first wires clicks through
 * onChatDeepLinkAction and linkifyUrlInChat, then picks setStaffView or resetNonStaffView, and the
 * sender-name step that follows can override that pick with applyStaffView or resetNonStaffView.
 * Holders are reused, so most branches reset a view property as well as set it. Taps on the action
 * button, the message text or a link report a URL to the listener; long presses report the whole
 * message.
 */
package com.seltafen.fitness.modules.chat.legacy.adapter.viewholder

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.util.Linkify
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.chat.legacy.adapter.ChatPagedAdapter
import com.seltafen.fitness.modules.chat.legacy.utils.ChatUtils
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.getTimeInFormat
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.firstAndLastInitials
import com.seltafen.fitness.ui.R
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.db.entities.UserChatMessage
import me.saket.bettermovementmethod.BetterLinkMovementMethod

/**
 * companyId is compared with each message's authorId to decide whether staff styling may apply;
 * interactionListener receives every tap and long press.
 */
class ReceivedPagedTextViewHolder(
    val companyId: String,
    view: View,
    val interactionListener: ChatPagedAdapter.ChatInteractionListener
) : RecyclerView.ViewHolder(view) {

    /**
     * Used only for the time label; the date header passes its own pattern.
     */
    private val timeFormat = "hh:mm a"

    fun bind(chat: UserChatMessage?, shouldShowDate: Boolean) {
        // A null message hides the row and returns early; the last line of bind makes it visible
        // again when the holder is reused for a real message.
        if (chat == null) {
            itemView.visibility = View.GONE
            return
        }
        // Visibility is set in both branches so a reused holder does not keep a header from a
        // previous item.
        if (shouldShowDate) {
            itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).visibility = View.VISIBLE
            itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).text =
                ChatUtils.getChatDate(chat.date, "dd MMM yyyy")
        } else {
            itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).visibility = View.GONE
        }
        (itemView.findViewById<AppCompatTextView>(R.id.tvMessage).layoutParams as ConstraintLayout.LayoutParams).matchConstraintMaxWidth =
            (getScreenWidth() * 0.8).toInt()
        // The layout params above cap the bubble width; for example, a 1080 px wide screen gives
        // 864 px.
        itemView.findViewById<AppCompatTextView>(R.id.tvMessage).text = chat.body
        itemView.findViewById<AppCompatTextView>(R.id.tvMessageTime).text =
            chat.date.getTimeInFormat(timeFormat)

        // A null deep link becomes an empty string, which onChatDeepLinkAction treats as having no
        // link.
        val deepLink = chat.deepLink ?: ""
        onChatDeepLinkAction(chat, deepLink)
        linkifyUrlInChat(chat)

        // Staff styling is tried only when the author is the company and a staffId is present;
        // every other message gets the default bubble.
        if (chat.authorId == companyId) {
            if (chat.staffId.isNullOrEmpty()) {
                resetNonStaffView(itemView)
            } else {
                setStaffView(chat, itemView)
            }
        } else {
            resetNonStaffView(itemView)
        }
        // With no senderName, the name falls back to the second value of the trainer's author
        // lookup, the same value setStaffView puts in the author label.
        var senderName = chat.senderName
        if (senderName == null) {
            if (!chat.staffId.isNullOrEmpty()) {
                senderName = TrainerRepository.trainer?.getChatAuthorColor(chat.staffId ?: "")
                    ?.second
            }
        }
        Visibility(chat.showImage, itemView.findViewById<CardView>(R.id.holderImage))
        // The avatar shows when either an image URL or inline image data exists, and the initials
        // placeholder shows in exactly the opposite case.
        val showProfile = chat.senderImage.isNullOrEmpty().not() ||
                chat.senderImageData.isNullOrEmpty().not()
        Visibility(showProfile, itemView.findViewById<AppCompatImageView>(R.id.ivPic))
        Visibility(
            chat.senderImage.isNullOrEmpty() && chat.senderImageData.isNullOrEmpty(),
            itemView.findViewById<AppCompatTextView>(R.id.placeholderInitials)
        )
        // senderImage takes precedence; the inline data is decoded only when senderImage is null.
        chat.senderImage?.let {
            itemView.findViewById<AppCompatImageView>(R.id.ivPic).loadImage(it)
        } ?: run {
            chat.senderImageData?.let {
                itemView.findViewById<AppCompatImageView>(R.id.ivPic)
                    .loadImage(ImageCompressionUtil.decode(it))
            }
        }
        itemView.findViewById<AppCompatTextView>(R.id.placeholderInitials).text =
            senderName?.firstAndLastInitials()
        // This step runs after setStaffView, so a message without a resolvable name loses any
        // staff background and tint set earlier, and its author label is cleared and hidden.
        senderName?.let {
            itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).text = it
            applyStaffView(itemView)
        } ?: run {
            itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).text = ""
            resetNonStaffView(itemView)
        }

        // Long-pressing anywhere on the row reports the whole message, not a URL.
        itemView.setOnLongClickListener {
            interactionListener.onChatLongPress(chat)
            true
        }

        itemView.visibility = View.VISIBLE
    }

    /**
     * Reads the author triple: the first value is a color string, the second is the label text,
     * and the third (a nullable flag) chooses the bordered or borderless background. A missing
     * triple or an empty color falls back to the default look.
     */
    private fun setStaffView(chat: UserChatMessage, itemView: View) {
        val chatAuthorData = TrainerRepository.trainer?.getChatAuthorColor(chat.staffId ?: "")
        chatAuthorData?.let { data ->
            itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).text = data.second ?: ""
            if (!data.first.isNullOrEmpty()) {
                // Only an explicit false selects the borderless background
                if (data.third != false) {
                    itemView.findViewById<AppCompatTextView>(R.id.tvMessage).background =
                        ContextCompat.getDrawable(
                            itemView.context,
                            R.drawable.bg_receiver_text_border
                        )
                } else {
                    itemView.findViewById<AppCompatTextView>(R.id.tvMessage).background =
                        ContextCompat.getDrawable(
                            itemView.context,
                            R.drawable.bg_receiver_text_no_border
                        )
                }
                // Color.parseColor throws on a malformed string such as "#12", and the bubble then
                // falls back to off_white instead of failing the bind.
                val colors = try {
                    Color.parseColor(data.first)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ContextCompat.getColor(itemView.context, R.color.off_white)
                }
                // The same color tints both the bubble and the author name.
                itemView.findViewById<AppCompatTextView>(R.id.tvMessage).backgroundTintList =
                    ColorStateList.valueOf(colors)
                itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor)
                    .setTextColor(colors)
                applyStaffView(itemView)
            } else {
                resetNonStaffView(itemView)
            }
        } ?: resetNonStaffView(itemView)
    }

    /**
     * Shows the author label and pins the time label's end to the message's end by cloning and
     * re-applying the parent's constraints. Nothing changes if the parent is not a
     * ConstraintLayout.
     */
    private fun applyStaffView(itemView: View) {
        Visibility(true, itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor))
        val constraintLayout = itemView.findViewById<AppCompatTextView>(R.id.tvMessageTime).parent
        val set = ConstraintSet()

        (constraintLayout as? ConstraintLayout)?.let {
            set.clone(it)
            set.connect(R.id.tvMessageTime, ConstraintSet.END, R.id.tvMessage, ConstraintSet.END)
            set.applyTo(it)
        }
    }

    /**
     * Undoes everything setStaffView and applyStaffView change: default background, no tint, steel
     * author color, hidden author label and no end constraint on the time label.
     */
    private fun resetNonStaffView(itemView: View) {
        itemView.findViewById<AppCompatTextView>(R.id.tvMessage).background =
            ContextCompat.getDrawable(itemView.context, R.drawable.bg_receiver_text)
        itemView.findViewById<AppCompatTextView>(R.id.tvMessage).backgroundTintList = null
        itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor)
            .setTextColor(ContextCompat.getColor(itemView.context, R.color.steel))
        ColorStateList.valueOf(
            ContextCompat.getColor(
                itemView.context,
                R.color.off_white
            )
        )
        Visibility(false, itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor))
        val constraintLayout = itemView.findViewById<AppCompatTextView>(R.id.tvMessageTime).parent
        val set = ConstraintSet()
        (constraintLayout as? ConstraintLayout)?.let {
            set.clone(it)
            set.clear(R.id.tvMessageTime, ConstraintSet.END)
            set.applyTo(it)
        }
    }

    /**
     * Linkify.ALL detects web URLs, email addresses and phone numbers in the text. A tapped link
     * goes to the listener as a URL, and returning true marks the tap as handled.
     */
    private fun linkifyUrlInChat(chat: UserChatMessage) {
        BetterLinkMovementMethod.linkify(Linkify.ALL, itemView.findViewById<AppCompatTextView>(R.id.tvMessage))
            .setOnLinkClickListener { _, url ->
                interactionListener.onChatDeepLinkAction(url)
                return@setOnLinkClickListener true
            }
            .setOnLinkLongClickListener(object : BetterLinkMovementMethod.OnLinkLongClickListener {
                // A long press on a link reports the message, the same as a long press anywhere
                // else on the row.
                override fun onLongClick(textView: TextView?, url: String?): Boolean {
                    interactionListener.onChatLongPress(chat)
                    return true
                }
            })
    }

    private fun onChatDeepLinkAction(chat: UserChatMessage, deepLinkUrl: String) {
        itemView.run {
            // A blank link hides the button and removes the text's click listener, so a reused
            // holder cannot open a link left over from a previous message.
            if (deepLinkUrl.isNotBlank()) {
                Visibility(true, itemView.findViewById<AppCompatImageButton>(R.id.ib_action))
                itemView.findViewById<AppCompatImageButton>(R.id.ib_action).setOnClickListener {
                    interactionListener.onChatDeepLinkAction(deepLinkUrl)
                }

                itemView.findViewById<AppCompatTextView>(R.id.tvMessage).setOnClickListener {
                    interactionListener.onChatDeepLinkAction(deepLinkUrl)
                }
            } else {
                Visibility(false, itemView.findViewById<AppCompatImageButton>(R.id.ib_action))
                itemView.findViewById<AppCompatTextView>(R.id.tvMessage).setOnClickListener(null)
            }
            // This is set for every message, whether or not it has a link.
            itemView.findViewById<AppCompatTextView>(R.id.tvMessage).setOnLongClickListener {
                interactionListener.onChatLongPress(chat)
                true
            }
        }
    }
}
