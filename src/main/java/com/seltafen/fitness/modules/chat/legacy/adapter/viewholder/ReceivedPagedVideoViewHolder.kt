/*
 * Binds one received chat message carrying a video into a list row: an optional date header, a
 * preview sized from the media aspect ratio, the time, the sender avatar or initials, and staff
 * bubble styling. bind is the only entry point. It draws the stored preview first, then swaps in a
 * frame from the local video file when one exists, or otherwise shows download state through
 * checkDownloadingStatus. setStaffView, applyStaffView and resetNonStaffView each rewrite the
 * bubble or the time label's end constraint, so whichever runs last in bind decides the look.
 * Clicks, long-presses and saves go to the interaction listener, and a null message hides the row.
 */
package com.seltafen.fitness.modules.chat.legacy.adapter.viewholder

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.provider.MediaStore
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
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.getTimeInFormat
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.extension.setSafeOnClickListener
import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.firstAndLastInitials
import com.seltafen.fitness.ui.R
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.db.entities.UserChatMessage
import com.dinuscxj.progressbar.CircleProgressBar
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import kotlin.math.roundToInt

/**
 * companyId is compared with each message's authorId to decide whether staff styling may apply.
 */
class ReceivedPagedVideoViewHolder(val companyId: String, view: View, val interactionListener: ChatPagedAdapter.ChatInteractionListener) :
    RecyclerView.ViewHolder(view) {

    /**
     * Computed by multiplierValue on first use and reused for every later bind of this holder.
     */
    private val multiplier: Double by lazy { multiplierValue() }
    private val timeFormat = "hh:mm a"

    fun bind(chat: UserChatMessage?, shouldShowDate: Boolean) {
        if (chat != null) {
            // Both branches set visibility because holders are recycled, so a header left visible
            // by an earlier bind would otherwise stay.
            if (shouldShowDate) {
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).text = ChatUtils.getChatDate(chat.date, "dd MMM yyyy")
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).visibility = View.GONE
            }

            val layoutParams = itemView.findViewById<ShapeableImageView>(R.id.ivMessage).layoutParams as ConstraintLayout.LayoutParams
            // The bubble may use 70% of the screen width; ratio is width over height and is 0.64
            // when the aspect is missing or not a number.
            val maxRelativeWidth = getScreenWidth()*0.7
            val ratio = chat.media?.aspect?.toFloatOrNull() ?: 0.64f
            val maxRelativeHeight = (maxRelativeWidth*multiplier)/(2*(1+ratio))
            // Example with a 1000 px screen, a multiplier of 2 and ratio 0.64: the width cap is
            // 700 and the height cap is 1400 / 3.28 ≈ 426.8, so the height is 427 and the width is
            // 426.8 × 0.64 ≈ 273.
            layoutParams.height = maxRelativeWidth.coerceAtMost(maxRelativeHeight).roundToInt()
            layoutParams.width = (maxRelativeHeight*ratio).coerceAtMost(maxRelativeWidth).roundToInt()
            itemView.findViewById<AppCompatTextView>(R.id.tvMessageTime).text = getTimeInFormat(chat.date, timeFormat)

            // An empty stored preview gives a solid black placeholder; otherwise the stored
            // preview data is decoded and shown.
            if (chat.media?.imageData?.isEmpty() == true) {
                itemView.findViewById<ShapeableImageView>(R.id.ivMessage).loadImage(ColorDrawable(ContextCompat.getColor(itemView.context, R.color.black)))
            } else {
                itemView.findViewById<ShapeableImageView>(R.id.ivMessage).loadImage( ImageCompressionUtil.decode(chat.media?.imageData?: ""))
            }

            itemView.findViewById<ShapeableImageView>(R.id.ivMessage).setOnClickListener { interactionListener.onAttachmentClicked(chat) }
            // Returning true marks the long-press as handled.
            itemView.findViewById<ShapeableImageView>(R.id.ivMessage).setOnLongClickListener {
                interactionListener.onChatLongPress(chat)
                return@setOnLongClickListener true
            }
            //Video
            chat.media?.identifier?.let { identifier ->
                if(ChatUtils.isVideoLocalCopyAvailable(chat)) {
                    // The local path is built from the media identifier and the body, with the
                    // identifier used again when the body is null.
                    val folder: String = ChatUtils.getChatVideoLocalPath(identifier, chat.body ?: identifier)
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(folder)
                        // This takes the frame at time 0. If it is null or the retriever throws, a
                        // MINI_KIND thumbnail of the same file is tried, and the stored preview
                        // stays if that is also null.
                        val image = retriever.getFrameAtTime(0)
                        if (image != null) {
                            itemView.findViewById<ShapeableImageView>(R.id.ivMessage).loadImage(image)
                        } else {
                            //handle error
                            val thumbnail = ThumbnailUtils.createVideoThumbnail(folder,
                                MediaStore.Video.Thumbnails.MINI_KIND)
                            if (thumbnail != null) {
                                itemView.findViewById<ShapeableImageView>(R.id.ivMessage).loadImage(thumbnail)
                            }
                        }
                    } catch (ex: Exception) {
                        val thumbnail = ThumbnailUtils.createVideoThumbnail(folder,
                            MediaStore.Video.Thumbnails.MINI_KIND)
                        if (thumbnail != null) {
                            itemView.findViewById<ShapeableImageView>(R.id.ivMessage).loadImage(thumbnail)
                        }
                    } finally {
                        // Release runs on every path so the retriever's resources are freed even
                        // after a failure.
                        retriever.release()
                    }
                    // Once the video is local, the download controls are hidden and play and save
                    // are shown.
                    Visibility(false,
                        itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon),
                        itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress))
                    Visibility(true, itemView.findViewById<View>(R.id.play))
                    Visibility(true, itemView.findViewById<AppCompatImageView>(R.id.saveFile))
                } else{
                    // Without a local copy, the download icon or progress is shown instead, and
                    // play and save stay hidden.
                    checkDownloadingStatus(chat)
                    Visibility(false, itemView.findViewById<View>(R.id.play),
                        itemView.findViewById<AppCompatImageView>(R.id.saveFile))
                }
            }

            // The bottom-left corner takes the dimen_0 radius and the other three take dimen_10.
            val radius = itemView.resources.getDimension(R.dimen.dimen_0)
            val smallRadius = itemView.resources.getDimension(R.dimen.dimen_10)

            itemView.findViewById<ShapeableImageView>(R.id.ivMessage).shapeAppearanceModel = itemView.findViewById<ShapeableImageView>(R.id.ivMessage).shapeAppearanceModel.toBuilder()
                    .setTopLeftCorner(CornerFamily.ROUNDED, smallRadius)
                    .setTopRightCorner(CornerFamily.ROUNDED, smallRadius)
                    .setBottomLeftCorner(CornerFamily.ROUNDED, radius)
                    .setBottomRightCorner(CornerFamily.ROUNDED, smallRadius).build()

            // Staff colors are tried only for messages authored by the company that also carry a
            // staffId; every other case gets the plain bubble.
            if (chat.authorId == companyId) {
                if (chat.staffId.isNullOrEmpty() == true) {
                    resetNonStaffView()
                } else {
                    setStaffView(chat)
                }
            } else {
                resetNonStaffView()
            }

            // The sender name wins. Without one, the display name stored for the staffId in the
            // trainer's author table is used, if present.
            val trainerName = chat.senderName ?: run {
                if (chat.staffId.isNullOrEmpty() == false) {
                    TrainerRepository.trainer?.getChatAuthorColor(chat.staffId ?: "")?.second
                } else {
                    null
                }
            }
            Visibility(chat.showImage, itemView.findViewById<CardView>(R.id.holderImage))
            // The avatar shows when either the image URL or the inline image data is non-empty,
            // and the initials show otherwise, so exactly one of the two is visible.
            Visibility(!(chat.senderImage.isNullOrEmpty() && chat.senderImageData.isNullOrEmpty()),
                itemView.findViewById<AppCompatImageView>(R.id.ivPic))
            Visibility(chat.senderImage.isNullOrEmpty() && chat.senderImageData.isNullOrEmpty(),
                itemView.findViewById<AppCompatTextView>(R.id.placeholderInitials))
            // The image URL takes precedence over the inline data.
            chat.senderImage?.let {
                itemView.findViewById<AppCompatImageView>(R.id.ivPic).loadImage(it)
            } ?: chat.senderImageData?.let {
                itemView.findViewById<AppCompatImageView>(R.id.ivPic).loadImage(ImageCompressionUtil.decode(it))
            }

            itemView.findViewById<AppCompatTextView>(R.id.placeholderInitials).text = trainerName?.firstAndLastInitials()
            // This runs after the staff branch above. A null name resets any staff colors applied
            // there, while a name only shows the author label and keeps whatever background is
            // already set.
            if (trainerName != null) {
                itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).text = trainerName
                applyStaffView()
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).text = ""
                resetNonStaffView()
            }
            itemView.setOnLongClickListener {
                interactionListener.onChatLongPress(chat)
                return@setOnLongClickListener true
            }
            // bindingAdapterPosition is read when the click happens, so it reflects the row's
            // current position.
            itemView.findViewById<AppCompatImageView>(R.id.saveFile).setSafeOnClickListener { interactionListener.onSaveClicked(chat, bindingAdapterPosition) }
            // Visibility is restored because a recycled holder may have been hidden by a null
            // bind.
            itemView.visibility = View.VISIBLE
        } else {
            itemView.visibility = View.GONE
        }
    }

    /**
     * In each author table entry, the first value is a color string, the second is the display
     * name, and the third is a border flag. A bad color falls back to off-white.
     */
    private fun setStaffView(chat: UserChatMessage) {
        // With no trainer or no entry for this staffId, the plain bubble is restored.
        TrainerRepository.trainer?.let { trainer ->
            trainer.getChatAuthorColor(chat.staffId ?: "")?.let {

                applyStaffView()
                itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).text = it.second ?: ""
                // An empty or null color string means no custom styling, so the plain bubble is
                // used.
                if (it.first.isNullOrEmpty() == false) {
                    // A missing border flag counts as bordered
                    if (it.third != false) {
                        itemView.findViewById<ConstraintLayout>(R.id.message).background = ContextCompat.getDrawable(itemView.context, R.drawable.bg_receiver_text_border)
                    } else {
                        itemView.findViewById<ConstraintLayout>(R.id.message).background = ContextCompat.getDrawable(itemView.context, R.drawable.bg_receiver_text_no_border)
                    }

                    // parseColor throws on strings it cannot read, such as "orange1", while
                    // "#FF8800" parses.
                    val color = try {
                        Color.parseColor(it.first)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ContextCompat.getColor(itemView.context, R.color.off_white)
                    }

                    // The same color tints both the bubble and the author name.
                    itemView.findViewById<ConstraintLayout>(R.id.message).backgroundTintList = ColorStateList.valueOf(color)
                    itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).setTextColor(color)
                } else {
                    resetNonStaffView()
                }
            }
        } ?: resetNonStaffView()
    }

    /**
     * Shows the author label and pins the time label's end to the bubble's end. The background is
     * left unchanged.
     */
    private fun applyStaffView() {
        Visibility(true, itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor))

        val set = ConstraintSet()
        // If the time label's parent is not a ConstraintLayout, the constraint change is skipped.
        val layout = itemView.findViewById<AppCompatTextView>(R.id.tvMessageTime).parent as? ConstraintLayout
        if (layout != null) {
            // Cloning copies the layout's current constraints, so applyTo changes only the end
            // connection made here.
            set.clone(layout)
            set.connect(R.id.tvMessageTime, ConstraintSet.END, R.id.message, ConstraintSet.END)
            set.applyTo(layout)
        }
    }

    /**
     * Restores the default bubble drawable with an off-white tint, hides the author label, and
     * frees the time label's end constraint, undoing both setStaffView and applyStaffView.
     */
    private fun resetNonStaffView() {
        itemView.findViewById<ConstraintLayout>(R.id.message).background = ContextCompat.getDrawable(itemView.context, R.drawable.bg_receiver_text)
        itemView.findViewById<ConstraintLayout>(R.id.message).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(itemView.context, R.color.off_white))
        Visibility(false, itemView.findViewById<AppCompatTextView>(R.id.tvMessageAuthor))

        val set = ConstraintSet()
        val layout = itemView.findViewById<AppCompatTextView>(R.id.tvMessageTime).parent as? ConstraintLayout
        if (layout != null) {
            set.clone(layout)
            set.clear(R.id.tvMessageTime, ConstraintSet.END)
            set.applyTo(layout)
        }
    }

    /**
     * Chooses between the progress ring and the download icon. A message counts as downloading
     * only when its status equals DOWNLOADING's value.
     */
    private fun checkDownloadingStatus(chat: UserChatMessage) {
        if (chat.downloadingStatus==DownloadingStatus.DOWNLOADING.value) {
            Visibility(false, itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon))
            // The ring is made visible only when it is not visible already, so repeated binds
            // during a download leave it as it is.
            if (itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).visibility != View.VISIBLE) {
                Visibility(true, itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress))
            }
            // A null percent shows as 0.
            itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress).setProgress(chat.downloadingPercent ?: 0)
        } else{
            // Any other status shows the download icon and hides the ring.
            Visibility(true, itemView.findViewById<AppCompatImageView>(R.id.ivDownloadIcon))
            Visibility(false, itemView.findViewById<CircleProgressBar>(R.id.downloadingProgress))
        }

    }
}
