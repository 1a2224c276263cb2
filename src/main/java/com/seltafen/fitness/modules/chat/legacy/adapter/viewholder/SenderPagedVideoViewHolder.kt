/*
 * Binds a video chat message into a RecyclerView row: it shows an optional date header, sizes the
 * preview from the media aspect ratio, loads a thumbnail, and sets the time, status icon and click
 * handlers. bind picks one of two paths by whether the media has completed. Completed media goes
 * through checkFileStatus, which either reads a frame from the local video file or falls back to
 * checkDownloadingStatus; incomplete media goes through checkUploadingStatus. These helpers share
 * no state beyond the row's views: they toggle the download icon, circular progress, indeterminate
 * spinner, failure view, play and save controls. updateSeen is separate from bind and only toggles
 * the seen layout.
 */
package com.seltafen.fitness.modules.chat.legacy.adapter.viewholder

import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.provider.MediaStore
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
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.getTimeInFormat
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.ui.R
import com.seltafen.repository.db.entities.UserChatMessage
import com.dinuscxj.progressbar.CircleProgressBar
import com.google.android.material.imageview.ShapeableImageView
import kotlin.math.roundToInt

/**
 * Views are looked up with findViewById on every bind rather than cached, so only the listener and
 * the lazy multiplier persist across binds.
 */
class SenderPagedVideoViewHolder(
    view: View,
    val interactionListener: ChatPagedAdapter.ChatInteractionListener,
) : RecyclerView.ViewHolder(view) {
    /**
     * 12-hour clock with an AM/PM marker, used for the message time.
     */
    private val timeFormat = "hh:mm a"

    /**
     * Computed once per holder, on first access in bind, and reused for every later row this
     * holder is bound to.
     */
    private val multiplier: Double by lazy { initialMultiplier() }

    fun bind(
        chat: UserChatMessage?,
        shouldShowDate: Boolean,
    ) {
        // A null message hides the whole row, and the non-null path ends by making it visible
        // again, because a recycled holder may have been hidden by an earlier null bind.
        chat?.let {
            if (shouldShowDate) {
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).text =
                    ChatUtils.getChatDate(chat.date, "dd MMM yyyy")
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).visibility = View.GONE
            }

            val layoutParams = itemView.findViewById<ShapeableImageView>(R.id.ivMessage).layoutParams as ConstraintLayout.LayoutParams

            // Preview size follows the media aspect ratio, capped at 70% of the screen width
            val max = getScreenWidth() * 0.7
            // The aspect is parsed from text, and a missing or unparseable value falls back to
            // 0.64. For example, on a 1080 px wide screen max is 756, and with a multiplier of 2
            // and aspect 0.64 the height is 1512 / 3.28 ≈ 461.
            val height = (multiplier * max) / (2 * (1 + ((chat.media?.aspect)?.toFloatOrNull() ?: 0.64f)))

            // Height is capped at max: in the example above 461 stays, while a small aspect can
            // push the raw height past max and have it cut to max.
            layoutParams.height = (max).coerceAtMost(height).roundToInt()
            // Width is the uncapped height times the same aspect, then capped at max: 460.98 ×
            // 0.64 ≈ 295 in the example.
            layoutParams.width = (height * ((chat.media?.aspect)?.toFloatOrNull() ?: 0.64f)).coerceAtMost((max)).roundToInt()

            // Empty inline preview data gets a plain black fill; otherwise the stored data is
            // decoded and shown, and checkFileStatus may later replace it with a frame from the
            // local file.
            if (chat.media?.imageData?.isEmpty() == true) {
                itemView.findViewById<ShapeableImageView>(R.id.ivMessage)
                    .loadImage(ColorDrawable(itemView.resources.getColor(R.color.black)))
            } else {
                itemView.findViewById<ShapeableImageView>(R.id.ivMessage)
                    .loadImage(ImageCompressionUtil.decode(chat.media?.imageData ?: ""))
            }

            // Completed media is checked against local storage; anything else shows upload state,
            // and play and save stay hidden until completion.
            if (chat.media?.completed == true) {
                checkFileStatus(chat)
            } else {
                checkUploadingStatus(chat)
                Visibility(
                    false,
                    itemView.findViewById<View>(R.id.play),
                    itemView.findViewById<AppCompatImageView>(R.id.saveFile),
                )
            }

            itemView.findViewById<AppCompatTextView>(R.id.tvMessageTime).text =
                getTimeInFormat(chat.date, timeFormat)

            // The status icon is shown only while the message is not yet sent.
            if (chat.isSent) {
                itemView.findViewById<AppCompatImageView>(R.id.ivMessageStatus).visibility = View.GONE
            } else {
                itemView.findViewById<AppCompatImageView>(R.id.ivMessageStatus).visibility = View.VISIBLE
            }

            itemView.findViewById<ShapeableImageView>(R.id.ivMessage).setOnClickListener {
                interactionListener.onAttachmentClicked(chat)
            }

            // Three corners use the dimen_10 radius and the bottom-right corner uses dimen_0;
            // corner family 0 is the rounded family in Material shapes.
            val bottomRadius = itemView.resources.getDimension(R.dimen.dimen_0)
            val innerRadius = itemView.resources.getDimension(R.dimen.dimen_10)
            val shapeAppearanceModel = itemView.findViewById<ShapeableImageView>(R.id.ivMessage)
                .shapeAppearanceModel.toBuilder()
                .setTopRightCorner(0, innerRadius)
                .setTopLeftCorner(0, innerRadius)
                .setBottomLeftCorner(0, innerRadius)
                .setBottomRightCorner(0, bottomRadius)
                .build()

            itemView.findViewById<ShapeableImageView>(R.id.ivMessage).shapeAppearanceModel =
                shapeAppearanceModel

            this.itemView.findViewById<AppCompatImageView>(R.id.saveFile).setSafeOnClickListener {
                // adapterPosition is read when the click happens, not at bind time, so it reflects
                // the row's position after any later inserts or removals.
                interactionListener.onSaveClicked(chat, adapterPosition)
            }

            itemView.visibility = View.VISIBLE
        } ?: run {
            itemView.visibility = View.GONE
        }
    }

    /**
     * With a local copy, the thumbnail comes from the file, all progress and failure views are
     * hidden, and play and save are shown. Without one, download state is shown instead.
     */
    private fun checkFileStatus(chat: UserChatMessage) {
        // The local-copy check decides whether the video can be played and saved from the device.
        if (ChatUtils.isVideoLocalCopyAvailable(chat)) {
            val id = chat.media?.identifier
            id?.let {
                // The frame read from the file replaces the preview set in bind; a null identifier
                // keeps that preview.
                loadLocalThumbnail(it, chat)
            }

            itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon).visibility = View.GONE
            itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility =
                View.GONE
            itemView.findViewById<View>(R.id.uploadFailed).visibility = View.GONE
            itemView.findViewById<ProgressBar>(R.id.uploadingProgress).visibility = View.GONE

            Visibility(
                false,
                itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon),
                itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress),
                itemView.findViewById<View>(R.id.uploadFailed),
                itemView.findViewById<ProgressBar>(R.id.uploadingProgress)
            )

            Visibility(true, itemView.findViewById<View>(R.id.play))

            Visibility(true, itemView.findViewById<AppCompatImageView>(R.id.saveFile))
        } else {
            checkDownloadingStatus(chat)
            Visibility(
                false,
                itemView.findViewById<View>(R.id.play),
                itemView.findViewById<AppCompatImageView>(R.id.saveFile)
            )
        }
    }

    private fun checkDownloadingStatus(chat: UserChatMessage) {
        // Compares the stored status code with the enum's value, so only an exact match counts as
        // downloading.
        if (chat.downloadingStatus == DownloadingStatus.DOWNLOADING.value) {
            Visibility(
                false,
                itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon),
                itemView.findViewById<View>(R.id.uploadFailed),
                itemView.findViewById<ProgressBar>(R.id.uploadingProgress),
            )

            // Visibility is changed only when needed, so repeated binds during progress updates do
            // not re-toggle the view.
            if (itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility != View.VISIBLE) {
                Visibility(true, itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress))
            }

            // A null percent shows as 0.
            itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress)
                .setProgress(chat.downloadingPercent ?: 0)
        } else {
            Visibility(
                false,
                itemView.findViewById<View>(R.id.uploadFailed),
                itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress),
                itemView.findViewById<ProgressBar>(R.id.uploadingProgress)
            )

            // Any status other than downloading shows the download icon as the prompt to fetch the
            // file.
            Visibility(true, itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon))
        }
    }

    private fun checkUploadingStatus(chat: UserChatMessage) {

        if (chat.downloadingStatus == DownloadingStatus.UPLOADING.value) {
            itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon).visibility = View.GONE
            itemView.findViewById<View>(R.id.uploadFailed).visibility = View.GONE
            // Up to 5 percent, including a null percent, shows the indeterminate spinner; above
            // that, the circular bar shows the real value. For example, 3 gives the spinner and 40
            // gives the circle at 40.
            if ((chat.downloadingPercent ?: 0) <= 5) {
                itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility =
                    View.GONE
                itemView.findViewById<ProgressBar>(R.id.uploadingProgress).visibility =
                    View.VISIBLE
            } else {
                itemView.findViewById<ProgressBar>(R.id.uploadingProgress).visibility = View.GONE
                if (itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility != View.VISIBLE) {
                    itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility =
                        View.VISIBLE
                }
                itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress)
                    .setProgress(chat.downloadingPercent ?: 0)
            }
        } else if (chat.downloadingStatus == DownloadingStatus.DOWNLOADING_NOT_STARTED.value) {
            // The not-started status shows the spinner and the failure view together.
            itemView.findViewById<ProgressBar>(R.id.uploadingProgress).visibility = View.VISIBLE
            itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility =
                View.GONE
            itemView.findViewById<View>(R.id.uploadFailed).visibility = View.VISIBLE
            itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon).visibility = View.GONE
        } else if (chat.downloadingStatus == DownloadingStatus.UPLOADING_FAILED.value) {
            // A failed upload shows only the failure view.
            itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility =
                View.GONE
            itemView.findViewById<ProgressBar>(R.id.uploadingProgress).visibility = View.GONE
            itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon).visibility = View.GONE
            itemView.findViewById<View>(R.id.uploadFailed).visibility = View.VISIBLE
        }

        // Any status other than the three above leaves the download icon, progress and failure
        // views as an earlier bind set them; save is hidden for every status.
        Visibility(false, itemView.findViewById<AppCompatImageView>(R.id.saveFile))
    }

    private fun loadLocalThumbnail(
        identifier: String,
        chat: UserChatMessage,
    ) {
        // A null body falls back to the identifier as the second path argument.
        val fileName = ChatUtils.getChatVideoLocalPath(identifier, chat.body ?: identifier)
        val mediaMetadataRetriever = MediaMetadataRetriever()
        // The retriever is released in finally even if setDataSource throws, but such an exception
        // still propagates out through bind.
        val bitmap = try {
            mediaMetadataRetriever.setDataSource(fileName)
            // Time 0 in microseconds requests the frame at the very start of the video; the result
            // may be null.
            mediaMetadataRetriever.getFrameAtTime(0L)
        } finally {
            mediaMetadataRetriever.release()
        }
        bitmap?.let {
            itemView.findViewById<ShapeableImageView>(R.id.ivMessage).loadImage(it)
            // Returning here skips the fallback once a frame is loaded.
            return
        }

        // Fall back to a generated thumbnail when no frame could be read
        ThumbnailUtils.createVideoThumbnail(fileName, MediaStore.Images.Thumbnails.MINI_KIND)?.let {
            // If this also yields null, the preview set in bind is left in place.
            itemView.findViewById<ShapeableImageView>(R.id.ivMessage).loadImage(it)
        }
    }

    fun updateSeen(shouldShow: Boolean) {
        // Called apart from bind, so the seen indicator can be toggled without rebinding the whole
        // row.
        itemView.findViewById<LinearLayout>(R.id.layout_seen).visibility = if (shouldShow) View.VISIBLE else View.GONE
    }
}
