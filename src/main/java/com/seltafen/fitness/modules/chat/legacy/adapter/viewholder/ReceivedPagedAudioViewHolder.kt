/*
 * Binds one received voice-message row in a paged chat list: the date header, send time, clip
 * length, download state, sender avatar or initials, and a bubble style chosen by whether a staff
 * member sent it. bind drives all of it. It calls checkDownloadingStatus when no local audio copy
 * exists, and it switches between setStaffView/applyStaffView and resetNonStaffView. Both paths
 * rewrite the bubble background and re-pin the time label through a cloned ConstraintSet. Paired
 * branches set both the shown and the hidden state, because a recycled holder otherwise keeps the
 * previous message's views. A null message hides the row.
 */
package com.seltafen.fitness.modules.chat.legacy.adapter.viewholder

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.seltafen.fitness.modules.chat.legacy.adapter.ChatPagedAdapter
import com.seltafen.fitness.modules.chat.legacy.local.DownloadingStatus
import com.seltafen.fitness.modules.chat.legacy.utils.ChatUtils
import com.seltafen.fitness.support.extension.getTimeInFormat
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil
import com.seltafen.fitness.support.utils.firstAndLastInitials
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.R
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.db.entities.UserChatMessage
import com.dinuscxj.progressbar.CircleProgressBar

/**
 * companyId is compared with each message's authorId to decide whether staff styling may apply.
 * interactionListener receives the click and long-press callbacks.
 */
class ReceivedPagedAudioViewHolder(
    val companyId: String, view: View,
    val interactionListener: ChatPagedAdapter.ChatInteractionListener
) : RecyclerView.ViewHolder(view) {

    /**
     * In standard date-pattern syntax this is a 12-hour clock with an AM/PM marker, so 14:05 would
     * read 02:05 PM.
     */
    private val timeFormat = "hh:mm a"


    /**
     * shouldShowDate comes from the caller and only toggles the day header above this row.
     */
    fun bind(chat: UserChatMessage?, shouldShowDate: Boolean) {
        chat?.let {
            if (shouldShowDate) {
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).text =
                    ChatUtils.getChatDate(chat.date, "dd MMM yyyy")
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).visibility = View.GONE
            }
            itemView.findViewById<AppCompatTextView>(R.id.tvMessageTime).text =
                chat.date.getTimeInFormat(timeFormat)

            itemView.findViewById<ConstraintLayout>(R.id.messageView).setOnClickListener {
                interactionListener.onAttachmentClicked(chat)
            }
            // Returning true consumes the long press, so the attachment click does not also fire.
            itemView.findViewById<ConstraintLayout>(R.id.messageView).setOnLongClickListener {
                interactionListener.onChatLongPress(chat)
                true
            }

            // The value is split into minutes and seconds, so 125 shows as "2:05" and missing
            // media shows "0:00". Minutes are not padded or capped, so 3900 shows "65:00".
            val duration = chat.media?.duration ?: 0
            itemView.findViewById<AppCompatTextView>(R.id.fileDuration).text =
                String.format("%01d:%02d", duration / 60, duration % 60)
            // Download controls are only updated when the media has an identifier. If a local copy
            // exists, both the icon and the progress ring are hidden.
            chat.media?.identifier?.let {
                if (ChatUtils.isAudioLocalCopyAvailable(chat)) {
                    itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon).visibility = View.GONE
                    itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility = View.GONE
                } else {
                    checkDownloadingStatus(chat)
                }
            }

            // Staff styling requires both that the company authored the message and that a staffId
            // is present. Every other case gets the plain receiver bubble.
            if (chat.authorId == companyId) {
                if (chat.staffId.isNullOrEmpty()) {
                    itemView.resetNonStaffView()
                } else {
                    itemView.setStaffView(chat)
                }
            } else {
                itemView.resetNonStaffView()
            }
            // Falls back to the staff member's name from the trainer when no sender name is set
            val namePair = chat.senderName ?: if (!chat.staffId.isNullOrEmpty()) {
                // Only the second element of the trainer's author triple is used here.
                // setStaffView treats that element as the display name.
                TrainerRepository.getTrainer()?.getChatAuthorColor(chat.staffId ?: "")?.second
            } else {
               null
            }

            // The avatar and the initials placeholder get opposite conditions, so exactly one of
            // them is visible.
            Visibility(chat.showImage, itemView.findViewById<CardView>(R.id.holderImage))
            Visibility(
                !chat.senderImage.isNullOrEmpty() || !chat.senderImageData.isNullOrEmpty(),
                itemView.findViewById<AppCompatImageView>(R.id.ivPic)
            )
            Visibility(
                chat.senderImage.isNullOrEmpty() && chat.senderImageData.isNullOrEmpty(),
                itemView.findViewById<AppCompatTextView>(R.id.placeholderInitials)
            )
            // A senderImage string takes priority. senderImageData is only used when it is null,
            // and it is decoded by ImageCompressionUtil before loading.
            chat.senderImage?.let {
                itemView.findViewById<AppCompatImageView>(R.id.ivPic).loadImage(it)
            } ?: kotlin.run {
                chat.senderImageData?.let {
                    itemView.findViewById<AppCompatImageView>(R.id.ivPic).loadImage(
                        ImageCompressionUtil.decode(it)
                    )
                }
            }

            itemView.findViewById<AppCompatTextView>(R.id.placeholderInitials).text =
                namePair?.firstAndLastInitials()
            // This runs after the staff branch above. A known name re-shows the author and re-pins
            // the time but keeps any colours setStaffView applied. A null name resets to plain
            // styling even for a staff message.
            if (namePair != null) {
                itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).text = namePair
                itemView.applyStaffView()
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).text = ""
                itemView.resetNonStaffView()
            }

            // The whole row also reports long presses, not just the bubble.
            itemView.setOnLongClickListener {
                interactionListener.onChatLongPress(chat)
                true
            }
            // Visibility is restored explicitly because this recycled holder may last have bound a
            // null message.
            itemView.visibility = View.VISIBLE
        } ?: kotlin.run {
            itemView.visibility = View.GONE
        }
    }

    /**
     * If no staff triple is found, or its first element (the colour string) is empty, the bubble
     * falls back to plain styling. A null third element counts as bordered, because only an
     * explicit false selects the borderless drawable.
     */
    private fun View.setStaffView(
        staffUser: UserChatMessage,
    ) {
        val staffData =
            TrainerRepository.getTrainer()?.getChatAuthorColor(staffUser.staffId.orEmpty())
        staffData?.let {
            applyStaffView()
            findViewById<AppCompatTextView>(R.id.tvMessageAuthor).text = it.second.orEmpty()
            if (!it.first.isNullOrEmpty()) {
                if (it.third != false) {
                    findViewById<ConstraintLayout>(R.id.messageView).background =
                        ContextCompat.getDrawable(context, R.drawable.bg_receiver_text_border)
                } else {
                    findViewById<ConstraintLayout>(R.id.messageView).background =
                        ContextCompat.getDrawable(context, R.drawable.bg_receiver_text_no_border)
                }
                // A colour string that Color.parseColor rejects, such as a malformed hex value,
                // falls back to off_white rather than failing the bind. The chosen colour tints
                // both the bubble and the author name.
                val color = try {
                    Color.parseColor(it.first)
                } catch (e: Exception) {
                    e.printStackTrace()
                    ContextCompat.getColor(context, R.color.off_white)
                }
                findViewById<ConstraintLayout>(R.id.messageView).backgroundTintList =
                    ColorStateList.valueOf(color)
                findViewById<AppCompatTextView>(R.id.tvMessageAuthor).setTextColor(color)
            } else {
                resetNonStaffView()
            }

        } ?: resetNonStaffView()
    }

    /**
     * Shows the author label and anchors the time label's end to the bubble's end. The constraint
     * edit only runs when the time label's parent is a ConstraintLayout.
     */
    private fun View.applyStaffView() {
        Visibility(true, findViewById<AppCompatTextView>(R.id.tvMessageAuthor))
        val constraintSet = ConstraintSet()
        val layoutView = findViewById<AppCompatTextView>(R.id.tvMessageTime).parent as? ConstraintLayout
        if (layoutView != null) {
            constraintSet.clone(layoutView)
            constraintSet.connect(
                R.id.tvMessageTime,
                ConstraintSet.END,
                R.id.messageView,
                ConstraintSet.END
            )
            constraintSet.applyTo(layoutView)
        }
    }

    /**
     * Undoes everything the staff path changes: it restores the default background and off_white
     * tint, hides the author and colours it steel, and clears the time label's end constraint.
     */
    private fun View.resetNonStaffView() {
        findViewById<ConstraintLayout>(R.id.messageView).background =
            ContextCompat.getDrawable(context, R.drawable.bg_receiver_text)
        findViewById<ConstraintLayout>(R.id.messageView).backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.off_white))
        Visibility(false, findViewById<AppCompatTextView>(R.id.tvMessageAuthor))
        findViewById<AppCompatTextView>(R.id.tvMessageAuthor)
            .setTextColor(ContextCompat.getColor(context, R.color.steel))
        val constraintSet = ConstraintSet()
        val layoutView = findViewById<AppCompatTextView>(R.id.tvMessageTime).parent as? ConstraintLayout
        if (layoutView != null) {
            constraintSet.clone(layoutView)
            constraintSet.clear(R.id.tvMessageTime, ConstraintSet.END)
            constraintSet.applyTo(layoutView)
        }
    }

    /**
     * While the status is DOWNLOADING, the ring replaces the download icon and shows
     * downloadingPercent, with null shown as 0. Any other status shows the icon and hides the
     * ring.
     */
    private fun checkDownloadingStatus(chat: UserChatMessage) {
        if (chat.downloadingStatus == DownloadingStatus.DOWNLOADING.value) {
            itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon).visibility = View.GONE
            // Visibility is only written when it differs, so repeated progress updates leave the
            // ring's visibility untouched.
            if (itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility != View.VISIBLE) {
                itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility = View.VISIBLE
            }
            itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).progress =
                chat.downloadingPercent ?: 0
        } else {
            itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon).visibility = View.VISIBLE
            itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility = View.GONE
        }
    }
}
