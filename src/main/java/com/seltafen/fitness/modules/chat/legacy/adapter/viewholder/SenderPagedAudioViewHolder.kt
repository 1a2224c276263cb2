/*
 * Binds a sent audio chat message into a RecyclerView row, showing its date header, duration, send
 * time and one transfer indicator. bind picks a path from media.completed: completed media goes
 * through checkFileStatus, which falls back to checkDownloadingStatus when no local copy is
 * reported, and incomplete media goes through checkUploadingStatus. All paths share four indicator
 * views (download icon, upload icon, circular progress and plain progress bar), and each path sets
 * which of them show. updateSeen runs apart from bind and only touches the seen layout.
 */
package com.seltafen.fitness.modules.chat.legacy.adapter.viewholder

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.modules.chat.legacy.adapter.ChatPagedAdapter
import com.seltafen.fitness.modules.chat.legacy.local.DownloadingStatus
import com.seltafen.fitness.modules.chat.legacy.utils.ChatUtils
import com.seltafen.fitness.support.extension.getTimeInFormat
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.R
import com.seltafen.repository.db.entities.UserChatMessage
import com.dinuscxj.progressbar.CircleProgressBar

class SenderPagedAudioViewHolder(
    view: View,
    val interactionListener: ChatPagedAdapter.ChatInteractionListener
) :
    RecyclerView.ViewHolder(view) {

    private val timeFormat = "hh:mm a"

    /**
     * A null chat hides the whole row instead of binding it; a non-null chat makes the row visible
     * again at the end, undoing an earlier hide on a recycled holder.
     */
    fun bind(chat: UserChatMessage?, shouldShowDate: Boolean) {
        if (chat != null) {
            if (shouldShowDate) {
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).text =
                    ChatUtils.getChatDate(chat.date, "dd MMM yyyy")
            } else
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).visibility = View.GONE
            itemView.run {

                // Only completed exactly true takes the download path; a null media, or completed
                // false or null, goes to the upload checks.
                if (chat.media?.completed == true) {
                    checkFileStatus(chat)
                } else
                    checkUploadingStatus(chat)

                // A missing duration shows as 0:00; for example 125 gives 125/60 = 2 and 125%60 =
                // 5, formatted as 2:05.
                val duration = chat.media?.duration ?: 0
                findViewById<AppCompatTextView>(R.id.fileDuration).text =
                    String.format("%01d:%02d", duration / 60, duration % 60)

                findViewById<AppCompatTextView>(R.id.tvMessageTime).text = getTimeInFormat(chat.date, timeFormat)
                // The status icon stays visible only while the message is not marked as sent.
                if (chat.isSent)
                    findViewById<AppCompatImageView>(R.id.ivMessageStatus).visibility = View.GONE
                else
                    findViewById<AppCompatImageView>(R.id.ivMessageStatus).visibility = View.VISIBLE
                // The listener is replaced on every bind, so it captures the chat now shown rather
                // than one from an earlier use of this holder.
                findViewById<ConstraintLayout>(R.id.messageView).setOnClickListener {
                    interactionListener.onAttachmentClicked(chat)
                }
            }
            itemView.visibility = View.VISIBLE
        } else
            itemView.visibility = View.GONE
    }

    private fun checkFileStatus(chat: UserChatMessage) {
        if (ChatUtils.isAudioLocalCopyAvailable(chat)) { // IF FILE IS PRESENT
            itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon).visibility = View.GONE
            itemView.findViewById<AppCompatImageView>(R.id.ivUploadIcon).visibility = View.GONE
            itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility = View.GONE
            itemView.findViewById<ProgressBar>(R.id.uploadingProgress).visibility = View.GONE
        } else
            checkDownloadingStatus(chat)
    }

    private fun checkDownloadingStatus(chat: UserChatMessage) {
        // While downloading, only the circular bar is shown, filled to downloadingPercent, or 0
        // when that is null.
        if (chat.downloadingStatus == DownloadingStatus.DOWNLOADING.value) { //IF FILE NOT PRESENT & DOWNLOADING IS GOING
            itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon).visibility = View.GONE
            itemView.findViewById<AppCompatImageView>(R.id.ivUploadIcon).visibility = View.GONE
            itemView.findViewById<ProgressBar>(R.id.uploadingProgress).visibility = View.GONE
            if (itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility != View.VISIBLE)
                itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility = View.VISIBLE
            itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).progress =
                chat.downloadingPercent ?: 0
        } else { // IF FILE NOT PRESENT & DOWNLOADING FAILED OR NOT AVAILABLE
            // Any other status, including null, leaves the download icon as the only visible
            // indicator.
            itemView.findViewById<AppCompatImageView>(R.id.ivUploadIcon).visibility = View.GONE
            itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility = View.GONE
            itemView.findViewById<ProgressBar>(R.id.uploadingProgress).visibility = View.GONE
            itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon).visibility = View.VISIBLE
        }
    }

    /**
     * A status other than UPLOADING or UPLOADING_FAILED returns without touching the indicators,
     * so they keep whatever the previous bind left on this holder.
     */
    private fun checkUploadingStatus(chat: UserChatMessage) {
        if (chat.downloadingStatus == DownloadingStatus.UPLOADING.value) { //IF UPLOADING IS GOING
            Visibility(
                false,
                itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon),
                itemView.findViewById<AppCompatImageView>(R.id.ivUploadIcon)
            )

            // A null percent counts as 0; for example 3 passes the circle to Visibility with false
            // and uploadingProgress with true, while 40 passes uploadingProgress with false and
            // fills the circle to 40.
            if ((chat.downloadingPercent ?: 0) <= 5) { //THIS MEANS UPLOADING HAS STARTED
                Visibility(false, itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress))
                Visibility(true, itemView.findViewById<ProgressBar>(R.id.uploadingProgress))
            } else {
                Visibility(false, itemView.findViewById<ProgressBar>(R.id.uploadingProgress))
                if (itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility != View.VISIBLE)
                    itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility = View.VISIBLE
                itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).progress =
                    chat.downloadingPercent ?: 0
            }
        } else if (chat.downloadingStatus == DownloadingStatus.UPLOADING_FAILED.value) { // IF UPLOADING FAILED
            // A failed upload passes both progress views and the download icon to Visibility with
            // false, then the upload icon with true.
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
     * Changes only layout_seen and reads no chat data, so it can run without a fresh bind.
     */
    fun updateSeen(shouldShow: Boolean) {
        itemView.findViewById<LinearLayout>(R.id.layout_seen).visibility =
            if (shouldShow) View.VISIBLE else View.GONE
    }
}
