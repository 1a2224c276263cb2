/*
 * Binds a received chat message that carries a file attachment into a list row. It fills in the
 * date header, the file type icon, the name, size and time, the download state, the sender avatar
 * or initials, and the bubble styling. `bind` drives everything, and a null message hides the row.
 * `setStaffView`, `applyStaffView` and `resetNonStaffView` all change the same bubble background,
 * tint, author label and time-label constraint. Because holders are reused, each bind has to set
 * these again, and the order matters: the author-name branch near the end of `bind` decides the
 * final look. Clicks, long presses and save taps are passed to the interaction listener.
 */
package com.seltafen.fitness.modules.chat.legacy.adapter.viewholder

import android.content.res.ColorStateList
import android.graphics.Color
import android.text.TextUtils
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
import com.seltafen.fitness.modules.chat.legacy.utils.ChatAttachmentType
import com.seltafen.fitness.modules.chat.legacy.utils.ChatUtils
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.getTimeInFormat
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil
import com.seltafen.fitness.support.utils.FileUtils
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.firstAndLastInitials
import com.seltafen.fitness.ui.R
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.db.entities.UserChatMessage
import com.dinuscxj.progressbar.CircleProgressBar

class ReceivedPagedAttachmentViewHolder(
    val companyId: String,
    view: View,
    val interactionListener: ChatPagedAdapter.ChatInteractionListener
) :
    RecyclerView.ViewHolder(view) {
    /**
     * Time label pattern in 12-hour form with an AM/PM marker.
     */
    private val timeFormat: String = "hh:mm a"


    /**
     * Every view this touches is set again on each call, because a recycled holder still shows the
     * previous message's state. A null message hides the whole row instead of leaving stale
     * content.
     */
    fun bind(chat: UserChatMessage?, shouldShowDate: Boolean) {

        chat?.let { message ->
            if (shouldShowDate)
                with(itemView) {
                    findViewById<AppCompatTextView>(R.id.tv_message_date).visibility = View.VISIBLE
                    findViewById<AppCompatTextView>(R.id.tv_message_date).text =
                        ChatUtils.getChatDate(message.date, "dd MMM yyyy")
                }
            else {
                with(itemView) {
                    findViewById<AppCompatTextView>(R.id.tv_message_date).visibility = View.GONE
                }
            }
            (itemView.findViewById<ConstraintLayout>(R.id.messageView).layoutParams as ConstraintLayout.LayoutParams).matchConstraintMaxWidth =
                (getScreenWidth() * 0.8).toInt()

            // A missing identifier becomes an empty string, which has no dot, so
            // `getExtensionType` returns null and the generic icon is used.
            val ivAttachmentType = itemView.findViewById<AppCompatImageView>(R.id.ivAttachmentType)
            when ((message.media?.identifier ?: "").getExtensionType()) {
                ChatAttachmentType.DOC, ChatAttachmentType.DOCX -> ivAttachmentType.setImageResource(
                    R.drawable.ic_attachment_doc
                )
                ChatAttachmentType.PPTX, ChatAttachmentType.PPT -> ivAttachmentType.setImageResource(
                    R.drawable.ic_attachment_ppt
                )
                ChatAttachmentType.XLSX, ChatAttachmentType.XLS -> ivAttachmentType.setImageResource(
                    R.drawable.ic_attachment_xls
                )
                ChatAttachmentType.PDF -> ivAttachmentType.setImageResource(R.drawable.ic_attachment_pdf)
                else -> ivAttachmentType.setImageResource(R.drawable.ic_attachment_other)
            }

            // The message body wins as the shown file name, and the media identifier is the
            // fallback.
            itemView.findViewById<AppCompatTextView>(R.id.fileName).text =
                message.body ?: message.media?.identifier
            // A missing size is passed to the formatter as -1.
            itemView.findViewById<AppCompatTextView>(R.id.fileSize).text =
                FileUtils.humanReadableByteCountSI(message.media?.size ?: -1L)

            itemView.findViewById<AppCompatTextView>(R.id.tvMessageTime).text =
                message.date.getTimeInFormat(timeFormat)

            itemView.findViewById<ConstraintLayout>(R.id.messageView)
                .setOnClickListener { interactionListener.onAttachmentClicked(message) }

            // Returning true consumes the long press, so the click listener does not also fire.
            itemView.findViewById<ConstraintLayout>(R.id.messageView).setOnLongClickListener {
                interactionListener.onChatLongPress(message)
                true
            }

            // With a local copy, the download indicators are hidden, the name may wrap and saving
            // is offered. Otherwise `checkDownloadingStatus` chooses between the download icon and
            // the progress ring, and the save button is hidden.
            message.media?.identifier?.let {
                if (ChatUtils.isAttachmentLocalCopyAvailable(message)) {
                    itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon).visibility = View.GONE
                    itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility = View.GONE
                    itemView.findViewById<AppCompatTextView>(R.id.fileName).isSingleLine = false
                    Visibility(
                        true,
                        itemView.findViewById<AppCompatImageView>(R.id.saveFile)
                    )
                } else {
                    checkDownloadingStatus(message)
                    Visibility(
                        false,
                        itemView.findViewById<AppCompatImageView>(R.id.saveFile)
                    )
                }
            }

            val staffId = message.staffId

            // Only messages authored under the company id with a non-empty staff id get staff
            // styling. All other authors get the plain look.
            if (message.authorId == companyId) {

                if (staffId.isNullOrEmpty())
                    resetNonStaffView(itemView)
                else {
                    setStaffView(message, itemView)
                }

            } else {
                resetNonStaffView(itemView)
            }

            // `senderName` takes priority. Without it, the name is the second element of the
            // trainer's colour entry for this staff id, and it is null when there is no staff id,
            // trainer or entry.
            val authorName = message.senderName ?: if (staffId.isNullOrEmpty())  null  else {
                val staff = TrainerRepository.getTrainer()
                staff?.getChatAuthorColor(staffId)?.second
            }
            Visibility(message.showImage, itemView.findViewById<CardView>(R.id.holderImage))
            // The avatar image shows when either a URL or encoded image data exists, and the
            // initials placeholder shows in exactly the opposite case.
            Visibility(
                !(message.senderImage.isNullOrEmpty() && message.senderImageData.isNullOrEmpty()),
                itemView.findViewById<AppCompatImageView>(R.id.ivPic)
            )
            Visibility(
                message.senderImage.isNullOrEmpty() && message.senderImageData.isNullOrEmpty(), itemView.findViewById<AppCompatTextView>(R.id.placeholderInitials))

            // The URL is preferred. Encoded data is used only when the URL is null, and it is
            // decoded first.
            message.senderImage?.let { itemView.findViewById<AppCompatImageView>(R.id.ivPic).loadImage(it) }
                ?: message.senderImageData?.let {
                    itemView.findViewById<AppCompatImageView>(R.id.ivPic).loadImage(ImageCompressionUtil.decode(it))
                }
            // A null author name leaves the initials text null.
            itemView.findViewById<AppCompatTextView>(R.id.placeholderInitials).text =
                authorName?.firstAndLastInitials()


            // This last step overrides the earlier styling. With a name, the author label is shown
            // and the time is pinned to the bubble's end, keeping any staff background. Without a
            // name, everything is reset to the plain look even if `setStaffView` already ran.
            if (authorName != null) {
                itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).text = authorName
                applyStaffView(itemView)
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).text = ""
                resetNonStaffView(itemView)
            }

            itemView.setOnLongClickListener {
                interactionListener.onChatLongPress(message)
                true
            }

            // The position is read when the tap happens, not when the row is bound.
            itemView.findViewById<AppCompatImageView>(R.id.saveFile).setSafeOnClickListener {
                interactionListener.onSaveClicked(message, bindingAdapterPosition)
            }

            // This is needed because an earlier null bind on this holder may have hidden the row.
            itemView.visibility = View.VISIBLE
        } ?: run {
            itemView.visibility = View.GONE
        }
    }

    /**
     * The colour entry is read as a triple of tint string, display name and border flag. A null
     * border flag counts as a border, because only an explicit false picks the borderless
     * drawable. An empty tint, or no entry, falls back to the plain non-staff look.
     */
    private fun setStaffView(chat: UserChatMessage, itemView: View) {
        // With no trainer available, the bubble gets the plain look.
        TrainerRepository.getTrainer()?.let { staff ->
            val color =
                staff.getChatAuthorColor(chat.staffId ?: "")
            color?.let {
                applyStaffView(itemView)
                itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).text = it.second ?: ""
                if (it.first.isNullOrEmpty()
                        .not()
                ) {

                    // Only an explicit false picks the borderless drawable: true or null both give
                    // the border.
                    itemView.findViewById<ConstraintLayout>(R.id.messageView).background =
                        if (it.third != false) ContextCompat.getDrawable(
                            itemView.context,
                            R.drawable.bg_receiver_text_border
                        ) else ContextCompat.getDrawable(
                            itemView.context,
                            R.drawable.bg_receiver_text_no_border
                        )

                    // `Color.parseColor` throws on an unrecognised colour string. In that case the
                    // tint falls back to off-white, so a bad entry still renders.
                    val tintColor = try {
                        Color.parseColor(it.first)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ContextCompat.getColor(itemView.context, R.color.off_white)
                    }
                    itemView.findViewById<ConstraintLayout>(R.id.messageView).backgroundTintList =
                        ColorStateList.valueOf(tintColor)
                    itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).setTextColor(tintColor)
                } else resetNonStaffView(itemView)
            }
        } ?: resetNonStaffView(itemView)
    }

    /**
     * Shows the author label and connects the time label's end to the bubble's end. The constraint
     * is copied, changed and applied through a `ConstraintSet` on the time label's parent, and
     * that step is skipped when the parent is not a `ConstraintLayout`.
     */
    private fun applyStaffView(itemView: View) {
        Visibility(true, itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor))
        val set = ConstraintSet()
        val layout = itemView.findViewById<AppCompatTextView>(R.id.tvMessageTime).parent as? ConstraintLayout
        layout?.let { view ->
            set.clone(view)
            set.connect(
                R.id.tvMessageTime, ConstraintSet.END,
                R.id.messageView, ConstraintSet.END,
            )
            set.applyTo(view)
        }
    }

    /**
     * Undoes both `setStaffView` and `applyStaffView`: default background, off-white tint, hidden
     * author label in steel colour, and the time label's end constraint cleared.
     */
    private fun resetNonStaffView(itemView: View) {
        itemView.findViewById<ConstraintLayout>(R.id.messageView).background =
            ContextCompat.getDrawable(itemView.context, R.drawable.bg_receiver_text)
        itemView.findViewById<ConstraintLayout>(R.id.messageView).backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(itemView.context, R.color.off_white))
        Visibility(false, itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor))
        itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).setTextColor(
            ContextCompat.getColor(
                itemView.context,
                R.color.steel
            )
        )

        val set = ConstraintSet()
        val layout = itemView.findViewById<AppCompatTextView>(R.id.tvMessageTime).parent as? ConstraintLayout
        layout?.let { view ->
            set.clone(view)
            set.clear(R.id.tvMessageTime, ConstraintSet.END)
            set.applyTo(view)
        }
    }

    /**
     * Both branches force a single-line name with the middle ellipsised, so the start and the
     * extension of a long name stay visible. While downloading, the progress ring shows the
     * percent, with null drawn as 0. Otherwise the download icon shows and the ring is hidden.
     */
    private fun checkDownloadingStatus(chat: UserChatMessage) {
        if (chat.downloadingStatus == DownloadingStatus.DOWNLOADING.value) {
            itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon).visibility = View.GONE
            if (itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility != View.VISIBLE)
                itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility = View.VISIBLE
            itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress)
                .setProgress(chat.downloadingPercent ?: 0)
            itemView.findViewById<AppCompatTextView>(R.id.fileName).isSingleLine = true
            itemView.findViewById<AppCompatTextView>(R.id.fileName).ellipsize = TextUtils.TruncateAt.MIDDLE
        } else {
            itemView.findViewById<AppCompatTextView>(R.id.fileName).isSingleLine = true
            itemView.findViewById<AppCompatTextView>(R.id.fileName).ellipsize = TextUtils.TruncateAt.MIDDLE
            itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon).visibility = View.VISIBLE
            itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility = View.GONE
        }
    }

    /**
     * Takes the text from the first dot onward, removes every dot, and compares it without regard
     * to case against each type's extension, returning the first match. For example, "report.PDF"
     * gives "PDF", which matches PDF. But "a.b.docx" gives "bdocx", which matches nothing, so the
     * result is null.
     */
    private fun String.getExtensionType(): ChatAttachmentType? {
        val dotIndex = this.indexOf(".")
        // Names without a dot have no extension to match
        if (dotIndex < 0) return null
        val extension = this.substring(dotIndex, this.length)
        for (types in ChatAttachmentType.values()) {
            if (types.extension.equals(extension.replace(".", ""), true)) return types
        }
        return null
    }
}
