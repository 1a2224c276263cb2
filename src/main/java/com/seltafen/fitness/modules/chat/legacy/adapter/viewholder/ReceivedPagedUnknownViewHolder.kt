/*
 * Binds one received chat message from a paged list into a reusable row, and hides the row when
 * the paged item is null. bind sets the date header, the bubble width cap and the time first. It
 * then picks staff or plain styling by comparing the author with companyId and checking the staff
 * id, resolves a sender name, and loads the avatar. setStaffView, applyStaffView and
 * resetNonStaffView all change the same bubble background and tint, the author label and the
 * time's end constraint, so whichever runs last within one bind decides the final look.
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
import com.seltafen.fitness.modules.chat.legacy.utils.ChatUtils
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.getTimeInFormat
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil
import com.seltafen.fitness.support.utils.firstAndLastInitials
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.R
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.db.entities.UserChatMessage

/**
 * Only messages whose authorId equals companyId can get staff colors; all other messages keep the
 * plain bubble.
 */
class ReceivedPagedUnknownViewHolder(
    val companyId: String, view: View, val interactionListener: ChatPagedAdapter.ChatInteractionListener
) : RecyclerView.ViewHolder(view) {
    private val timeFormat = "hh:mm a"
    /**
     * shouldShowDate comes from the caller, which decides whether this row starts a new day.
     */
    fun bind(chat: UserChatMessage?, shouldShowDate: Boolean) {
        if (chat != null) {
            if (shouldShowDate) {
                // Recycled rows keep their old state, so each branch must set the header's
                // visibility explicitly; GONE also frees the header's space.
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).text = ChatUtils.getChatDate(chat.date,"dd MMM yyyy")
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).visibility = View.GONE
            }
            // Limit the message bubble to 80% of the screen width
            val layoutParams: ConstraintLayout.LayoutParams =
                itemView.findViewById<AppCompatTextView>(R.id.tvMessage).layoutParams as ConstraintLayout.LayoutParams
            // On a screen 1080 pixels wide this gives 864; toInt drops any fraction.
            layoutParams.matchConstraintMaxWidth = (getScreenWidth() * 0.8).toInt()
            itemView.findViewById<AppCompatTextView>(R.id.tvMessageTime).text =
                getTimeInFormat(chat.date, timeFormat)
            // Staff styling needs both a matching author and a non-empty staffId; every other case
            // restores the plain bubble left over from a recycled row.
            if (chat.authorId == companyId) {
                if (chat.staffId.isNullOrEmpty()) {
                    resetNonStaffView(itemView)
                } else {
                    setStaffView(chat, itemView)
                }
            } else {
                resetNonStaffView(itemView)
            }
            // With no senderName, a non-empty staffId falls back to the name held as the second
            // value of the trainer's color data for that staff id; otherwise the name stays null.
            var senderName = chat.senderName
            if (senderName == null) {
                senderName = when {
                    chat.staffId.isNullOrEmpty() -> {
                        null
                    }
                    TrainerRepository.getTrainer() != null -> {
                        TrainerRepository.getTrainer()?.getChatAuthorColor(chat.staffId ?: "")?.second
                    }
                    else -> {
                        null
                    }
                }
            }
            Visibility(chat.showImage, itemView.findViewById<CardView>(R.id.holderImage))
            val senderImage = chat.senderImage
            Visibility(
                chat.senderImage.isNullOrEmpty().not() || chat.senderImageData.isNullOrEmpty().not(), itemView.findViewById<AppCompatImageView>(R.id.ivPic)
            )
            // Initials show only when there is neither an image URL nor inline image data.
            Visibility(
                chat.senderImage.isNullOrEmpty() && chat.senderImageData.isNullOrEmpty(), itemView.findViewById<AppCompatTextView>(R.id.placeholderInitials)
            )
            // A non-null URL wins; the inline data is decoded by ImageCompressionUtil only when
            // the URL is null.
            senderImage?.let {
                itemView.findViewById<AppCompatImageView>(R.id.ivPic).loadImage(it)
            } ?: run {
                chat.senderImageData?.let {
                    (itemView.findViewById<AppCompatImageView>(R.id.ivPic)).loadImage(
                        ImageCompressionUtil.decode(
                            it))
                }
            }
            // A null name sets null text, which leaves the initials blank.
            itemView.findViewById<AppCompatTextView>(R.id.placeholderInitials).text =
                senderName?.firstAndLastInitials()
            // This final step decides the author label: any name shows it, and the name replaces
            // the text setStaffView wrote. No name resets to the plain bubble and undoes staff
            // colors applied above.
            if (senderName != null) {
                itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).text = senderName
                applyStaffView(itemView)
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).text = ""
                resetNonStaffView(itemView)
            }
            // Returning true marks the long press as consumed.
            itemView.setOnLongClickListener {
                interactionListener.onChatLongPress(chat)
                return@setOnLongClickListener true
            }
            itemView.visibility = View.VISIBLE
        } else {
            itemView.visibility = View.GONE
        }
    }

    /**
     * colorData holds a color string first, a display name second and a border flag third.
     */
    private fun setStaffView(chat: UserChatMessage, itemView: View) {
        // With no trainer or no color data for this staff id, the plain bubble is restored.
        val colorData =
            TrainerRepository.getTrainer()?.getChatAuthorColor(chat.staffId ?: "") ?: return resetNonStaffView(itemView)
        applyStaffView(itemView)
        itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).text =
            colorData.second ?: ""
        // An empty color also undoes the author label that applyStaffView just showed, because
        // resetNonStaffView hides it.
        if (colorData.first.isNullOrEmpty()) {
            resetNonStaffView(itemView)
            return
        } else {
            // A null or true flag picks the bordered drawable; only an explicit false picks the
            // borderless one.
            if (colorData.third != false) {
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
        }
        // A string such as "#FF5722" parses; an unparseable one throws and falls back to
        // off_white. The result tints both the bubble and the author text.
        val colorPrimary = try {
            Color.parseColor(colorData.first)
        } catch (e: Exception) {
            e.printStackTrace()
            ContextCompat.getColor(
                itemView.context,
                R.color.off_white
            )
        }
        itemView.findViewById<AppCompatTextView>(R.id.tvMessage).backgroundTintList =
            ColorStateList.valueOf(colorPrimary)
        itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).setTextColor(colorPrimary)
    }

    private fun applyStaffView(itemView: View) {
        Visibility(true, itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor))
        // Copies the parent's current constraints and ties the time's end to the message's end, so
        // the time lines up with the bubble's edge. If the parent is not a ConstraintLayout,
        // nothing changes.
        ConstraintSet().apply {
            (itemView.findViewById<AppCompatTextView>(R.id.tvMessageTime).parent as? ConstraintLayout)?.let {
                clone(it)
                connect(R.id.tvMessageTime, ConstraintSet.END, R.id.tvMessage, ConstraintSet.END)
                applyTo(it)
            }
        }
    }

    /**
     * Reverses everything setStaffView and applyStaffView change: the default drawable, the
     * off_white tint, a hidden author label and no end constraint on the time. A recycled row
     * therefore starts clean.
     */
    private fun resetNonStaffView(itemView: View) {
        itemView.findViewById<AppCompatTextView>(R.id.tvMessage).background =
            ContextCompat.getDrawable(itemView.context, R.drawable.bg_receiver_text)
        itemView.findViewById<AppCompatTextView>(R.id.tvMessage).backgroundTintList =
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    itemView.context, R.color.off_white
                )
            )
        Visibility(false, itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor))
        ConstraintSet().apply {
            (itemView.findViewById<AppCompatTextView>(R.id.tvMessageTime).parent as? ConstraintLayout)?.let {
                clone(it)
                clear(R.id.tvMessageTime, ConstraintSet.END)
                applyTo(it)
            }
        }
    }
}
