/*
 * Binds one sent attachment message into a chat list row, filling the date header, file-type icon,
 * name, size, time, pending marker and the transfer-state widgets. bind is the entry point. For
 * finished media it goes to checkFileStatus, which falls through to checkDownloadingStatus when
 * there is no local copy; otherwise it goes to checkUploadingStatus. Those helpers switch the
 * download icon, upload icon, circular progress and plain progress bar, and set how the file name
 * wraps. Taps on the bubble and the save icon go to the interaction listener, while updateSeen
 * toggles the seen marker apart from bind.
 */
package com.seltafen.fitness.modules.chat.legacy.adapter.viewholder

import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.chat.legacy.adapter.ChatPagedAdapter
import com.seltafen.fitness.modules.chat.legacy.local.DownloadingStatus
import com.seltafen.fitness.modules.chat.legacy.utils.ChatAttachmentType
import com.seltafen.fitness.modules.chat.legacy.utils.ChatUtils
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.getTimeInFormat
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.utils.FileUtils
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.R
import com.seltafen.repository.db.entities.UserChatMessage
import com.dinuscxj.progressbar.CircleProgressBar

class SenderPagedAttachmentViewHolder(
    view: View,
    val interactionListener: ChatPagedAdapter.ChatInteractionListener,
) : RecyclerView.ViewHolder(view) {
    /**
     * Twelve-hour clock with an AM/PM marker, used only for the message time.
     */
    private val timeFormat: String = "hh:mm a"

    /**
     * A null chat hides the whole row. Because holders are recycled, each visibility set here is
     * explicit, so a row does not carry over the look of the message bound before it.
     */
    fun bind(chat: UserChatMessage?, shouldShowDate: Boolean) {
        if (chat != null) {
            val date = chat.date
            if (shouldShowDate) {
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).visibility =
                    View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).text =
                    ChatUtils.getChatDate(date, "dd MMM yyyy")
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).visibility =
                    View.GONE
            }
            // The bubble is capped at 80% of the screen width; on a 1080 px wide screen that gives
            // 864.
            val layoutParams = itemView.findViewById<ConstraintLayout>(R.id.messageView)
                .layoutParams as ConstraintLayout.LayoutParams
            // setting the max width for the message view
            layoutParams.matchConstraintMaxWidth = (getScreenWidth() * 0.8).toInt()
            // Finished media goes through the local-copy or download state. Anything else is
            // treated as an upload in progress or a failed upload. The save button shows only with a
            // local copy.
            if (chat.media?.completed == true) {
                checkFileStatus(chat)
            } else {
                checkUploadingStatus(chat)
                Visibility(false, itemView.findViewById<AppCompatImageView>(R.id.saveFile))
            }
            val view: AppCompatImageView = itemView.findViewById(R.id.ivAttachmentType)
            // The icon comes from the identifier's extension. A missing identifier becomes an
            // empty string, which has no dot, so it gets the generic icon. For example, "plan.PDF"
            // matches PDF without regard to case.
            val type: Int = when (getExtensionType(chat.media?.identifier ?: "")) {
                ChatAttachmentType.DOC,
                ChatAttachmentType.DOCX,
                -> R.drawable.ic_attachment_doc

                ChatAttachmentType.PPT,
                ChatAttachmentType.PPTX,
                -> R.drawable.ic_attachment_ppt

                ChatAttachmentType.XLS,
                ChatAttachmentType.XLSX,
                -> R.drawable.ic_attachment_xls

                ChatAttachmentType.PDF -> R.drawable.ic_attachment_pdf
                else -> R.drawable.ic_attachment_other
            }
            view.setImageResource(type)
            // The message body is preferred as the shown name, and the media identifier is used
            // only when the body is null.
            itemView.findViewById<AppCompatTextView>(R.id.fileName).text =
                chat.body ?: chat.media?.identifier
            // A missing size is passed to the formatter as -1.
            itemView.findViewById<AppCompatTextView>(R.id.fileSize).text =
                FileUtils.humanReadableByteCountSI(
                    chat.media?.size ?: -1L
                )
            itemView.findViewById<AppCompatTextView>(R.id.tvMessageTime).text =
                date.getTimeInFormat(
                    timeFormat
                )

            // The status icon shows only while the message is not yet sent.
            if (chat.isSent) {
                itemView.findViewById<AppCompatImageView>(R.id.ivMessageStatus).visibility =
                    View.GONE
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.ivMessageStatus).visibility =
                    View.VISIBLE
            }
            // Both listeners are set again on every bind, so they hold the current chat and not
            // one bound earlier to this recycled holder.
            itemView.findViewById<ConstraintLayout>(R.id.messageView).setOnClickListener {
                interactionListener.onAttachmentClicked(chat)
            }
            itemView.findViewById<AppCompatImageView>(R.id.saveFile).setSafeOnClickListener {
                // adapterPosition is read when the tap happens, not when the row is bound, so it
                // reflects where the row is at that moment.
                interactionListener.onSaveClicked(
                    chat,
                    adapterPosition
                )
            }
            itemView.visibility = View.VISIBLE
        } else {
            itemView.visibility = View.GONE
        }
    }

    /**
     * Takes the text after the last dot, strips the dot and compares it case-insensitively with
     * each ChatAttachmentType extension; "notes.v2.docx" yields "docx". It returns null when there
     * is no dot or nothing matches.
     */
    private fun getExtensionType(fileName: String): ChatAttachmentType? {
        val dotIndex = fileName.lastIndexOf(".")
        // no extension in the file name
        if (dotIndex < 0) return null
        // The substring still starts with the dot, which the replace in the comparison removes.
        val extension = fileName.substring(dotIndex)
        return ChatAttachmentType.values().find {
            it.extension.equals(extension.replace(".", ""), true)
        }
    }

    /**
     * With a local copy every transfer indicator is hidden and the save icon appears. Otherwise
     * the download state decides what shows, and saving stays hidden.
     */
    private fun checkFileStatus(chat: UserChatMessage) {
        // attachment local copy is available or not
        if (ChatUtils.isAttachmentLocalCopyAvailable(chat)) {
            itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon).visibility = View.GONE
            itemView.findViewById<AppCompatImageView>(R.id.ivUploadIcon).visibility = View.GONE
            itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility =
                View.GONE
            itemView.findViewById<ProgressBar>(R.id.uploadingProgress).visibility =
                View.GONE
            // The file name may wrap only when the file is on the device; every other state keeps
            // it on one line, cut in the middle.
            itemView.findViewById<AppCompatTextView>(R.id.fileName).isSingleLine = false
            Visibility(true, itemView.findViewById<AppCompatImageView>(R.id.saveFile))
        } else {
            // check downloading status
            checkDownloadingStatus(chat)
            Visibility(false, itemView.findViewById<AppCompatImageView>(R.id.saveFile))
        }
    }

    // file does not exist on device: show downloading progress or the download icon
    private fun checkDownloadingStatus(chat: UserChatMessage) {
        // Only the DOWNLOADING status shows the circular progress. Any other status shows the
        // download icon, which invites a tap to fetch the file.
        if (chat.downloadingStatus == DownloadingStatus.DOWNLOADING.value) {
            itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon).visibility = View.GONE
            itemView.findViewById<AppCompatImageView>(R.id.ivUploadIcon).visibility = View.GONE
            itemView.findViewById<ProgressBar>(R.id.uploadingProgress).visibility =
                View.GONE
            // Visibility is written only when it actually changes.
            if (itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility != View.VISIBLE) {
                itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility =
                    View.VISIBLE
            }
            // A null percentage shows as 0.
            itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).progress =
                chat.downloadingPercent ?: 0
            itemView.findViewById<AppCompatTextView>(R.id.fileName).isSingleLine = true
            itemView.findViewById<AppCompatTextView>(R.id.fileName).ellipsize =
                TextUtils.TruncateAt.MIDDLE
        } else {
            itemView.findViewById<AppCompatTextView>(R.id.fileName).isSingleLine = true
            itemView.findViewById<AppCompatTextView>(R.id.fileName).ellipsize =
                TextUtils.TruncateAt.MIDDLE
            itemView.findViewById<AppCompatImageView>(R.id.ivUploadIcon).visibility = View.GONE
            itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility =
                View.GONE
            itemView.findViewById<ProgressBar>(R.id.uploadingProgress).visibility =
                View.GONE
            itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon).visibility = View.VISIBLE
        }
    }

    /**
     * Handles media that is not marked completed: an active upload shows progress, and a failed
     * upload shows the upload icon.
     */
    private fun checkUploadingStatus(chat: UserChatMessage) {
        itemView.findViewById<AppCompatTextView>(R.id.fileName).isSingleLine = true
        itemView.findViewById<AppCompatTextView>(R.id.fileName).ellipsize =
            TextUtils.TruncateAt.MIDDLE
        if (chat.downloadingStatus == DownloadingStatus.UPLOADING.value) {
            Visibility(
                false,
                itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon),
                itemView.findViewById<AppCompatImageView>(R.id.ivUploadIcon)
            )
            // Up to 5% (or a null percentage, read as 0), the plain progress bar shows. Above that
            // the circle shows the real value, so 3 gives the plain bar and 40 gives the circle at
            // 40.
            if ((chat.downloadingPercent ?: 0) <= 5) {
                Visibility(false, itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress))
                Visibility(true, itemView.findViewById<ProgressBar>(R.id.uploadingProgress))
            } else {
                Visibility(false, itemView.findViewById<ProgressBar>(R.id.uploadingProgress))
                if (itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility != View.VISIBLE) {
                    itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility =
                        View.VISIBLE
                }
                itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).progress =
                    chat.downloadingPercent ?: 0
            }
        } else if (chat.downloadingStatus == DownloadingStatus.UPLOADING_FAILED.value) {
            // A failed upload hides both progress views and the download icon, leaving the upload
            // icon as the only transfer control.
            Visibility(
                false,
                itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress),
                itemView.findViewById<ProgressBar>(R.id.uploadingProgress),
                itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon)
            )
            Visibility(true, itemView.findViewById<AppCompatImageView>(R.id.ivUploadIcon))
        }
    }

    /**
     * Called apart from bind, so the seen marker can change without a full rebind.
     */
    fun updateSeen(shouldShow: Boolean) {
        itemView.findViewById<LinearLayout>(R.id.layout_seen).visibility =
            if (shouldShow) View.VISIBLE else View.GONE
    }
}
