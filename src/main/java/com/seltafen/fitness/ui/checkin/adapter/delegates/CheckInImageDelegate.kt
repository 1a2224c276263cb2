/*
 * Draws CheckInPhotoCell items as sized photo cards and loads each photo through Glide from a
 * local file reference, with a thumbnail request built from the remote image data.
 * onBindViewHolder runs a full bind, or, when payloads are present, applies only
 * CheckInLoadingData payloads to the progress spinner. The bind derives one key from the image
 * type and identifier and uses it for the local file path, the storage reference and the
 * shared-element transition name. A click on the image sends the adapter position, the cell's
 * parent position and the card view to the listener.
 */
package com.seltafen.fitness.ui.checkin.adapter.delegates

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import com.seltafen.fitness.R
import com.seltafen.fitness.modules.checkin.delegate.CheckInPhotoCell
import com.seltafen.fitness.modules.checkin.utils.CheckInUtils
import com.seltafen.fitness.support.glide.GlideApp
import com.seltafen.fitness.support.glide.LocalStorageFile
import com.seltafen.fitness.support.utils.ImageReferenceUtils
import com.seltafen.fitness.support.utils.UploadFileSource
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.progress.adapter.DetailCellListener
import com.seltafen.fitness.ui.sequencelayout.toPx
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.signature.ObjectKey
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import kotlinx.android.synthetic.main.layout_item_progress.view.*
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * imageSource controls caching, since ADD_CHECK_IN requests skip Glide's caches; imageWidth goes
 * straight into the layout width, so it is in pixels, while cornerRadius goes through toPx first.
 */
class CheckInImageDelegate(
    val imageSource: CheckInImageSource,
    private val listener: DetailCellListener,
    private val imageWidth: Int,
    private val cornerRadius: Int
) :
    AbsListItemAdapterDelegate<CheckInPhotoCell, Cell, CheckInImageDelegate.CheckInImageCellHolder>() {

    private lateinit var itemView: View

    override fun onCreateViewHolder(parent: ViewGroup): CheckInImageCellHolder {
        itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.layout_item_progress, parent, false)
        return CheckInImageCellHolder(itemView)
    }

    override fun isForViewType(
        item: Cell,
        items: MutableList<Cell>,
        position: Int
    ): Boolean {
        return item is CheckInPhotoCell
    }

    override fun onBindViewHolder(
        item: CheckInPhotoCell,
        holder: CheckInImageCellHolder,
        payloads: List<Any?>
    ) {
        // Any payload means a partial update: payloads other than CheckInLoadingData are ignored
        // and no full bind runs.
        if (payloads.isNotEmpty()) {
            for (item in payloads) {
                if (item is CheckInLoadingData) {
                    holder.changeLoadingState(item.isLoading)
                }
            }
        } else {
            holder.bind(imageWidth, item, listener)
        }
    }

    inner class CheckInImageCellHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Not read here; the holder itself is passed to checkInImageRequestListener, which can
         * reach this flag.
         */
        val enterTransitionStarted: AtomicBoolean = AtomicBoolean()
        fun bind(imageWidth: Int, item: CheckInPhotoCell, listener: DetailCellListener) {
            val photoData = item.photoModel.photoData
            // The photo data's identifier takes priority over the model's; with type key "front"
            // and identifier "42" the key is "front_42".
            val identifier = photoData?.identifier ?: item.photoModel.identifier
            val key = item.photoModel.imageType.key + "_" + identifier
            val itemView = itemView
            changeTint(itemView)

            itemView.tv_description.visibility = View.GONE
            item.photoModel.bottomText?.let { bottomText ->
                itemView.tv_description.visibility = View.VISIBLE

                if (item.photoModel.isOptional) {
                    itemView.tv_description.text = bottomText
                } else {
                    // Required photos get a red asterisk
                    val updatedText = "$bottomText *"
                    val spannableString = SpannableString(updatedText)
                    spannableString.setSpan(
                        ForegroundColorSpan(Color.RED),
                        max(0, updatedText.length - 1),
                        max(0, updatedText.length),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    itemView.tv_description.text = spannableString
                }

            }
            itemView.cv_progress.radius = (cornerRadius).toPx().toFloat()
            val aspectRatio = item.photoModel.aspectRatio
            val params = itemView.iv_progress.layoutParams as ConstraintLayout.LayoutParams
            params.width = imageWidth
            // Height comes from the aspect ratio taken as width over height: an imageWidth of 300
            // with ratio 2 gives 150.
            params.height = (imageWidth / aspectRatio).toInt()
            itemView.iv_progress.layoutParams = params
            itemView.iv_progress.scaleType = ImageView.ScaleType.CENTER_CROP
            val remoteKey = item.photoModel.photoData?.imageData
            val localFilePath = CheckInUtils.getLocalFilePath(key)
            val localStorageRef = ImageReferenceUtils.getDownloadStorageRef(
                UploadFileSource.CHECK_IN,
                key,
                false
            )
            val file = LocalStorageFile(localFilePath, localStorageRef)
            // The signature changes with remoteKey, so a new remote image does not reuse a bitmap
            // cached for the old one; the thumbnail request is built from the same remoteKey.
            val request = GlideApp.with(itemView.iv_progress)
                .asBitmap()
                .thumbnail(getRequestBuilder(itemView.iv_progress, remoteKey))
                .signature(ObjectKey(remoteKey ?: ""))
                .placeholder(R.drawable.ic_placeholder_big)
                .load(file)

            // Images being added skip both the disk cache and the memory cache, so a local file
            // rewritten under the same key is read again.
            if (imageSource == CheckInImageSource.ADD_CHECK_IN) {
                request.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
            }

            request.listener(checkInImageRequestListener(this, listener))
                .into(itemView.iv_progress)

            // While loading, the spinner is shown unless photoData reports completed == false, in
            // which case it is hidden; a null photoData shows it. A spinner that is already
            // visible is left alone, and when not loading it is hidden.
            if (item.photoModel.isLoading && itemView.progressBar.visibility != View.VISIBLE) {
                if (item.photoModel.photoData?.completed == false) {
                    itemView.progressBar.visibility = View.GONE
                } else {
                    itemView.progressBar.visibility = View.VISIBLE
                }
            } else if (!item.photoModel.isLoading && itemView.progressBar.visibility != View.GONE) {
                itemView.progressBar.visibility = View.GONE
            }

            // Transition names need API 21; using the key links each image's name to its type and
            // identifier.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemView.iv_progress.transitionName = key
            }
            itemView.iv_progress.setOnClickListener {
                listener.onCellClicked(adapterPosition, item.parentPosition, itemView.cv_progress)
            }
        }

        /**
         * Makes the indeterminate spinner white: below API 21 through a DrawableCompat tint
         * wrapper, otherwise with an SRC_IN colour filter.
         */
        private fun changeTint(itemView: View) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                val drawable =
                    DrawableCompat.wrap(itemView.progressBar.indeterminateDrawable)
                DrawableCompat.setTint(drawable, ContextCompat.getColor(itemView.context, android.R.color.white))
                itemView.progressBar.indeterminateDrawable = DrawableCompat.unwrap(drawable)
            } else
                itemView.progressBar.indeterminateDrawable.setColorFilter(
                    ContextCompat.getColor(itemView.context, android.R.color.white),
                    PorterDuff.Mode.SRC_IN
                )
        }

        /**
         * Used for payload updates; unlike bind, it ignores photoData.completed and shows the
         * spinner whenever isLoading is true.
         */
        fun changeLoadingState(isLoading: Boolean) {
            if (isLoading && itemView.progressBar.visibility != View.VISIBLE) {
                itemView.progressBar.visibility = View.VISIBLE
            } else if (!isLoading) {
                itemView.progressBar.visibility = View.GONE
            }
        }
    }
}
