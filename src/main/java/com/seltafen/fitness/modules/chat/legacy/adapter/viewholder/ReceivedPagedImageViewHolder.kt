/*
 * Binds one received image message in a paged chat list. It sizes the image from the media aspect
 * ratio, then loads either the finished remote image over an inline preview or, while the media is
 * not yet completed, only the preview, and it routes tap, long-press and retry events to the
 * interaction listener. Author styling runs in two passes inside bind. First setStaffView or
 * resetNonStaffView sets the bubble background, tint and author label for the company staff case.
 * Then the resolved author name picks applyStaffView or resetNonStaffView again, so that later
 * call decides whether the label is shown and where the time is anchored. Visibilities are set in
 * both branches of each condition, including hiding the whole row for a null message.
 */
package com.seltafen.fitness.modules.chat.legacy.adapter.viewholder

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ProgressBar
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
import com.seltafen.fitness.support.glide.GlideApp
import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil
import com.seltafen.fitness.support.utils.UploadFileSource
import com.seltafen.fitness.support.utils.Visibility
import com.seltafen.fitness.support.utils.firstAndLastInitials
import com.seltafen.fitness.ui.R
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.db.entities.UserChatMessage
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import kotlin.math.roundToInt

/**
 * companyId is compared with each message's authorId to tell company staff messages from others.
 * interactionListener receives every click, long-press and retry from this row.
 */
class ReceivedPagedImageViewHolder(
    val companyId: String,
    view: View,
    val interactionListener: ChatPagedAdapter.ChatInteractionListener,

    ) : RecyclerView.ViewHolder(view) {

    /**
     * Computed once per holder. The screen width cancels out, so the value is 0.6 for any nonzero
     * width.
     */
    private val multiplier: Double by lazy {
        val d = getScreenWidth() * 0.6
        d / getScreenWidth()
    }

    /**
     * A null chat hides the row instead of binding it. shouldShowDate toggles the day header above
     * the bubble.
     */
    fun bind(chat: UserChatMessage?, shouldShowDate: Boolean) {
        chat?.let {

            if (shouldShowDate) {
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).visibility = VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).text = ChatUtils.getChatDate(chat.date, "dd MMM yyyy")
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).visibility = GONE
            }


            with(itemView) {
                // Image size follows the media aspect ratio, capped at 70% of the screen width
                val params = this.findViewById<ShapeableImageView>(R.id.ivMessage).layoutParams as ConstraintLayout.LayoutParams
                val maxSize = getScreenWidth() * 0.70

                // Worked example: a 1080 px screen gives maxSize 756 and availableWidth 453.6.
                // With aspect 0.68 the height is 453.6 / 3.36 = 135 and the width is 135 × 0.68 ≈
                // 92. With aspect 1 both are 113.
                val availableWidth = maxSize * multiplier
                // A missing media aspect falls back to 0.68 here and again in the width line, so
                // the height and width formulas always use the same ratio.
                val aspect = chat.media?.aspect?.toFloat() ?: 0.68f
                val available = availableWidth / (2 * (1 + aspect))
                params.height = available.coerceAtMost(maxSize).roundToInt()
                params.width = (available * (chat.media?.aspect?.toFloat() ?: 0.68f)).coerceAtMost(maxSize).roundToInt()

                // Media must be non-null at this point, because the `!!` throws otherwise.
                // Completed media loads from storage; anything else shows only the inline preview.
                if (chat.media!!.completed) {
                    val imageMd = ChatUtils.getDownloadStorageRef(chat.media!!.identifier, false, UploadFileSource.CHAT, chat.media?.baseUrl ?: "")
                    itemView.findViewById<ProgressBar>(R.id.uploadingProgress).visibility = VISIBLE
                    // The progress bar is made determinate here and stays visible until Glide
                    // reports the full image ready.
                    itemView.findViewById<ProgressBar>(R.id.uploadingProgress).isIndeterminate = false
                    val ivMessage = itemView.findViewById<ShapeableImageView>(R.id.ivMessage)
                    // The decoded inline imageData acts as the Glide thumbnail, so a preview shows
                    // while the full image downloads.
                    val thumbnail = GlideApp.with(ivMessage).asBitmap().load(ImageCompressionUtil.decode(chat.media!!.imageData))
                    GlideApp.with(ivMessage)
                        .asBitmap()
                        .load(imageMd)
                        .thumbnail(thumbnail)
                        .addListener(object : RequestListener<Bitmap?> {

                            // On failure the progress bar stays visible and a retry is requested
                            // right away for this position. Returning false lets Glide go on with
                            // its normal failure handling on the target.
                            override fun onLoadFailed(p0: GlideException?, p1: Any?, p2: Target<Bitmap?>?, p3: Boolean): Boolean {
                                itemView.findViewById<ProgressBar>(R.id.uploadingProgress).visibility = VISIBLE
                                interactionListener.onImageRetryClicked(chat, bindingAdapterPosition)
                                return false
                            }

                            // Returning false lets Glide set the bitmap into ivMessage itself. The
                            // listener only hides the progress bar.
                            override fun onResourceReady(p0: Bitmap?, p1: Any?, p2: Target<Bitmap?>?, p3: DataSource?, p4: Boolean): Boolean {
                                itemView.findViewById<ProgressBar>(R.id.uploadingProgress).visibility = GONE
                                return false
                            }

                        })
                        .into(ivMessage)
                } else {
                    // Upload still pending: only the local preview is shown, and the visible
                    // progress bar also serves as the retry button set up below.
                    itemView.findViewById<ShapeableImageView>(R.id.ivMessage).loadImage(ImageCompressionUtil.decode(chat.media!!.imageData))
                    itemView.findViewById<ProgressBar>(R.id.uploadingProgress).visibility = VISIBLE
                }
                this.findViewById<AppCompatTextView>(R.id.tvMessageTime).text = getTimeInFormat(chat.date, "hh:mm a")
                this.findViewById<ShapeableImageView>(R.id.ivMessage).setOnClickListener {
                    interactionListener.onImageClicked(chat)
                }
                this.findViewById<ShapeableImageView>(R.id.ivMessage).setOnLongClickListener {
                    interactionListener.onChatLongPress(chat)
                    true
                }
                this.findViewById<ProgressBar>(R.id.uploadingProgress).setOnClickListener {
                    interactionListener.onImageRetryClicked(chat, bindingAdapterPosition)
                }

                // The bottom-left corner gets the dimen_0 radius, while the other three corners
                // get dimen_10.
                val botCorner = resources.getDimension(R.dimen.dimen_0)
                val topCorner = resources.getDimension(R.dimen.dimen_10)

                val shapeAppearanceModel = this.findViewById<ShapeableImageView>(R.id.ivMessage)
                    .shapeAppearanceModel
                    .toBuilder()
                    .setTopLeftCorner(CornerFamily.ROUNDED, topCorner)
                    .setTopRightCorner(CornerFamily.ROUNDED, topCorner)
                    .setBottomLeftCorner(CornerFamily.ROUNDED, botCorner)
                    .setBottomRightCorner(CornerFamily.ROUNDED, topCorner)
                    .build()
                this.findViewById<ShapeableImageView>(R.id.ivMessage).shapeAppearanceModel = shapeAppearanceModel

                // Staff styling applies only when the message author is the company and a staff id
                // is present. Every other message gets the plain bubble.
                if (chat.authorId == companyId && !chat.staffId.isNullOrEmpty()) {
                    setStaffView(chat, itemView)
                } else {
                    resetNonStaffView(itemView)
                }

                // The name comes from senderName first, then from the display name in the
                // trainer's team entry for the staff id. It is null when neither exists.
                val authorName = chat.senderName ?: if (!chat.staffId.isNullOrEmpty()) {
                    TrainerRepository.trainer?.getChatAuthorColor(chat.staffId ?: "")?.second
                } else {
                    null
                }

                val ivPic = findViewById<AppCompatImageView>(R.id.ivPic)
                val placeholderInitials = findViewById<AppCompatTextView>(R.id.placeholderInitials)
                val tvMessageAuthor = findViewById<AppCompatTextView>(R.id.tvMessageAuthor)
                Visibility(chat.showImage, findViewById<CardView>(R.id.holderImage))
                // A profile picture counts as present if either the URL or the inline data is
                // non-empty. Otherwise the initials placeholder is shown instead.
                val hasProfileImage = !chat.senderImage.isNullOrEmpty() || !chat.senderImageData.isNullOrEmpty()
                Visibility(hasProfileImage, ivPic)
                Visibility(!hasProfileImage, placeholderInitials)
                // senderImage is tried first, and the decoded senderImageData is the fallback.
                chat.senderImage?.let { senderImage ->
                    ivPic.loadImage(senderImage)
                } ?: chat.senderImageData?.let { senderImageData ->
                    ivPic.loadImage(ImageCompressionUtil.decode(senderImageData))
                }
                // The initials are null when no author name resolved.
                placeholderInitials.text = authorName?.firstAndLastInitials()
                // This second pass overrides the label visibility and time constraint left by
                // setStaffView or resetNonStaffView. A non-staff message with a senderName still
                // shows its author label, and it keeps the plain bubble colours from the first
                // pass.
                if (authorName != null) {
                    tvMessageAuthor.text = authorName
                    applyStaffView(itemView)
                } else {
                    tvMessageAuthor.text = ""
                    resetNonStaffView(itemView)
                }

                // A long press anywhere on the row behaves like a long press on the image.
                setOnLongClickListener {
                    interactionListener.onChatLongPress(chat)
                    true
                }
            }
            itemView.visibility = VISIBLE
        } ?: run {
            itemView.visibility = GONE
        }
    }

    /**
     * The team value is read as (color string, display name, border flag). The plain bubble is
     * restored when there is no trainer or no entry for the staff id.
     */
    private fun setStaffView(it: UserChatMessage, view: View) {
        // The team value is found by staffId, with a null id looked up as "".
        TrainerRepository.trainer?.let { trainer ->
            trainer.getChatAuthorColor(it.staffId ?: "")?.let { team ->
                applyStaffView(view)
                view.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).text = team.second ?: ""
                // Any exception while styling is printed and swallowed, which leaves the bubble
                // partly styled instead of crashing the bind.
                try {
                    // A null or empty colour string falls back to the plain bubble. That also
                    // hides the author label just set above.
                    if (!team.first.isNullOrEmpty()) {
                        val fakeView = view.findViewById<ConstraintLayout>(R.id.fakeView)
                        // Only an explicit false selects the borderless drawable; null and true
                        // both get the bordered one.
                        if (team.third != false) {
                            fakeView.background = ContextCompat.getDrawable(view.context, R.drawable.bg_receiver_text_border)
                        } else {
                            fakeView.background = ContextCompat.getDrawable(view.context, R.drawable.bg_receiver_text_no_border)
                        }
                        // A string Color.parseColor rejects, such as "blue-ish", throws and falls
                        // back to off_white for both the bubble tint and the author text.
                        val tintColor = try {
                            Color.parseColor(team.first!!)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            ContextCompat.getColor(view.context, R.color.off_white)
                        }
                        fakeView.backgroundTintList = ColorStateList.valueOf(tintColor)
                        view.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).setTextColor(tintColor)
                    } else {
                        resetNonStaffView(view)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } ?: resetNonStaffView(view)
    }

    /**
     * This is a no-op unless the time view's parent is a ConstraintLayout. The time's end edge is
     * aligned with the bubble's end edge.
     */
    private fun applyStaffView(view: View) {
        Visibility(true, view.findViewById<AppCompatTextView>(R.id.tvMessageAuthor))
        val constraintSet = ConstraintSet()
        view.findViewById<AppCompatTextView>(R.id.tvMessageTime).parent?.let {
            (it as? ConstraintLayout)?.let { constraint ->
                constraintSet.clone(constraint)
                constraintSet.connect(R.id.tvMessageTime, ConstraintSet.END, R.id.fakeView, ConstraintSet.END)
                constraintSet.applyTo(constraint)
            }
        }
    }

    /**
     * Restores the plain received bubble: default drawable, off_white tint, hidden author label
     * with steel text colour, and no end constraint on the time view.
     */
    private fun resetNonStaffView(view: View) {
        val fakeView = view.findViewById<ConstraintLayout>(R.id.fakeView)
        fakeView.background = ContextCompat.getDrawable(view.context, R.drawable.bg_receiver_text)
        fakeView.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(view.context, R.color.off_white))
        Visibility(false, view.findViewById<AppCompatTextView>(R.id.tvMessageAuthor))
        view.findViewById<AppCompatTextView>(R.id.tvMessageAuthor).setTextColor(ContextCompat.getColor(view.context, R.color.steel))
        val constraintSet = ConstraintSet()
        view.findViewById<AppCompatTextView>(R.id.tvMessageTime).parent?.let {
            (it as? ConstraintLayout)?.let { constraint ->
                constraintSet.clone(constraint)
                // Clearing only the END side keeps the time view's other constraints from the
                // current layout.
                constraintSet.clear(R.id.tvMessageTime, ConstraintSet.END)
                constraintSet.applyTo(constraint)
            }
        }
    }
}
