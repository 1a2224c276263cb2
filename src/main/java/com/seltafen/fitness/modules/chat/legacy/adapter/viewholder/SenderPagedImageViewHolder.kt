/*
 * Binds a sent image chat message into a RecyclerView row, sizing the image view from the screen
 * width and the media aspect ratio, loading the picture and setting the upload and status
 * indicators. Completed media loads through a model pairing a local path with a storage reference,
 * and a local copy found afterwards is passed to a blocking background Glide load and then
 * deleted. Incomplete media shows a local file or the decoded inline imageData instead. The sizing
 * factor is computed once per holder and reused across binds.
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
import com.seltafen.fitness.modules.chat.legacy.utils.ChatUtils
import com.seltafen.fitness.support.extension.getScreenWidth
import com.seltafen.fitness.support.extension.getTimeInFormat
import com.seltafen.fitness.support.extension.loadImage
import com.seltafen.fitness.support.glide.GlideApp
import com.seltafen.fitness.support.glide.LocalStorageFile
import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil
import com.seltafen.fitness.support.utils.UploadFileSource
import com.seltafen.fitness.ui.R
import com.seltafen.repository.db.entities.UserChatMessage
import com.google.android.material.imageview.ShapeableImageView
import com.google.android.material.shape.CornerFamily
import java.io.File
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SenderPagedImageViewHolder(
    view: View,
    val interactionListener: ChatPagedAdapter.ChatInteractionListener
) :
    RecyclerView.ViewHolder(view) {

    private val timeFormat = "hh:mm a"
    /**
     * Computed by computeMultiplier on first access, then reused for every later bind of this
     * holder.
     */
    private val multiplier by lazy { computeMultiplier() }

    fun bind(chat: UserChatMessage?, shouldShowDate: Boolean) {

        if (chat != null) {
            if (shouldShowDate) {
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).visibility = View.VISIBLE
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).text =
                    ChatUtils.getChatDate(chat.date, "dd MMM yyyy")
            } else
                itemView.findViewById<AppCompatTextView>(R.id.tv_message_date).visibility = View.GONE

            itemView.run {
                val ivMessage = findViewById<ShapeableImageView>(R.id.ivMessage)
                val uploadingProgress = findViewById<ProgressBar>(R.id.uploadingProgress)
                val ivMessageStatus = findViewById<AppCompatImageView>(R.id.ivMessageStatus)

                // Example with screen width 1000, multiplier 2 and aspect 1: maxHeight is 700,
                // height is 2*700/(2*2) = 350, so both sides are 350. A missing aspect uses 0.64.
                // Width is taken from the uncapped height, and each side is capped at maxHeight
                // separately.
                val params = ivMessage.layoutParams as ConstraintLayout.LayoutParams
                val maxHeight = getScreenWidth() * 0.7
                val height =
                    (multiplier * maxHeight) / (2 * (1 + (chat.media?.aspect?.toFloat() ?: .64f)))
                params.height = maxHeight.coerceAtMost(height).roundToInt()
                params.width = (
                    height * (chat.media?.aspect?.toFloat() ?: .64f) // Aspect Ratio = Width/Height
                ).coerceAtMost(maxHeight).roundToInt()

                val isMediaCompleted = chat.media?.completed == true

                if (isMediaCompleted) {

                    val identifier = chat.media?.identifier ?: ""
                    val fileSource = UploadFileSource.CHAT
                    val baseURL = chat.media?.baseUrl ?: ""
                    val storageReference =
                        ChatUtils.getDownloadStorageRef(identifier, false, fileSource, baseURL)
                    // Clearing first keeps a recycled holder from showing the previous message's
                    // image while the new one loads.
                    ivMessage.setImageDrawable(null)

                    val file = ChatUtils.getChatImagePath(identifier)

                    // imageData, or an empty string when absent, is passed along with the file
                    // model; the trailing lambda is the callback that checks for the local file.
                    ivMessage.loadImage(LocalStorageFile(file, storageReference), chat.media?.imageData ?: "") {

                        val fileToCheck = File(file)

                        if (fileToCheck.exists()) {

                            // Runs on the Default dispatcher because get() blocks until Glide
                            // finishes; runCatching swallows a failed load, and the file is
                            // deleted afterwards whatever the result.
                            val partialStorageReference =
                                ChatUtils.getDownloadStorageRef(identifier, true, fileSource, baseURL)
                            CoroutineScope(Dispatchers.Default).launch {
                                runCatching {
                                    GlideApp.with(ivMessage)
                                        .load(LocalStorageFile(file, partialStorageReference))
                                        .submit()
                                        .get()
                                }
                                fileToCheck.delete()
                            }
                        }
                    }

                    // Completed media hides both the progress bar and the status icon.
                    uploadingProgress.visibility = View.GONE
                    ivMessageStatus.visibility = View.GONE
                } else {
                    val file = ChatUtils.getChatImagePath(chat.media?.identifier ?: "")
                    // A local file is preferred; otherwise imageData is decoded, using an empty
                    // string when it is missing.
                    if (File(file).exists()) {
                        ivMessage.loadImage(file)

                    } else {
                        ivMessage.loadImage(ImageCompressionUtil.decode(chat.media?.imageData ?: ""))
                    }
                    // For example, a message dated 20 s ago gives date + 60000 later than now and
                    // shows the bar, while one dated 90 s ago hides it; the check is redone only
                    // on the next bind.
                    if (chat.date.time + 60000 > Date().time) //INITIAL 60 SECONDS AFTER CHAT IS SENT IS CONSIDERED TIME NEEDED TO UPLOAD IMAGE
                        uploadingProgress.visibility = View.VISIBLE
                    else
                        uploadingProgress.visibility = View.GONE

                    // Every incomplete image keeps the status icon, whatever the 60-second window
                    // decided.
                    ivMessageStatus.visibility = View.VISIBLE
                }

                findViewById<AppCompatTextView>(R.id.tvMessageTime).text = getTimeInFormat(chat.date, timeFormat)

                // Replaced on every bind, so a click reports the chat now shown.
                ivMessage.setOnClickListener {
                    interactionListener.onImageClicked(chat)
                }

                // The shape is rebuilt from the current model so its other settings carry over;
                // three corners get dimen_10 and the bottom-right gets dimen_0, leaving it square.
                val radiusZero = resources.getDimension(R.dimen.dimen_0)
                val radius = resources.getDimension(R.dimen.dimen_10)
                val shapeAppearanceModel = ivMessage.shapeAppearanceModel
                    .toBuilder()
                    .setTopRightCorner(CornerFamily.ROUNDED, radius)
                    .setTopLeftCorner(CornerFamily.ROUNDED, radius)
                    .setBottomLeftCorner(CornerFamily.ROUNDED, radius)
                    .setBottomRightCorner(CornerFamily.ROUNDED, radiusZero)
                    .build()

                ivMessage.shapeAppearanceModel = shapeAppearanceModel
            }
            itemView.visibility = View.VISIBLE
        } else
            itemView.visibility = View.GONE
    }

    /**
     * Changes only layout_seen and reads no chat data, so it works apart from bind.
     */
    fun updateSeen(shouldShow: Boolean) {
        itemView.findViewById<LinearLayout>(R.id.layout_seen).visibility =
            if (shouldShow) View.VISIBLE else View.GONE
    }
}
