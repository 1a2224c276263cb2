package com.seltafen.fitness.support.extension

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.widget.ImageView
import androidx.annotation.DrawableRes

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.target.ViewTarget

import com.seltafen.fitness.R
import com.seltafen.fitness.support.glide.LocalStorageFile
import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil

/**
 * Placeholder images: BIG and SMALL for content, LOGO for the trainer's logo.
 */
enum class PlaceHolderVariant(@DrawableRes val drawableRes: Int) {
    BIG(R.drawable.ic_placeholder_big),
    SMALL(R.drawable.ic_placeholder_small),
    LOGO(R.drawable.ic_splash_logo)
}

/**
 * Loads url (a web address or a local path). defOverride is shown when there is no url,
 * dynamicOverride while it loads and when it fails.
 */
fun ImageView.loadImage(
    url: String?,
    defOverride: PlaceHolderVariant = PlaceHolderVariant.BIG,
    dynamicOverride: PlaceHolderVariant = PlaceHolderVariant.BIG
): ViewTarget<ImageView, Drawable> =
    Glide.with(this).load(if (url.isNullOrEmpty()) null else url)
        .placeholder(dynamicOverride.drawableRes)
        .error(dynamicOverride.drawableRes)
        .fallback(defOverride.drawableRes)
        .into(this)

fun ImageView.loadImage(bitmap: Bitmap?): ViewTarget<ImageView, Drawable> = Glide.with(this).load(bitmap).into(this)

fun ImageView.loadImage(drawable: Drawable?): ViewTarget<ImageView, Drawable> = Glide.with(this).load(drawable).into(this)

fun ImageView.loadImage(@DrawableRes drawableRes: Int): ViewTarget<ImageView, Drawable> =
    Glide.with(this).load(drawableRes).into(this)

/**
 * Loads the local copy of a stored file, or the stored file, showing the base64 thumbnail
 * imageData until it arrives; onLoaded runs once the image is shown.
 */
fun ImageView.loadImage(
    file: LocalStorageFile,
    imageData: String?,
    onLoaded: (() -> Unit)? = null
): ViewTarget<ImageView, Drawable> =
    Glide.with(this).load(file)
        .thumbnail(thumbnailRequest(this, imageData))
        .listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean
            ): Boolean = false

            override fun onResourceReady(
                resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                onLoaded?.invoke()
                return false
            }
        })
        .into(this)

fun ImageView.loadImagePlaceHolder(
    url: String?,
    @DrawableRes placeHolder: Int = R.drawable.ic_placeholder_big
): ViewTarget<ImageView, Drawable> =
    Glide.with(this).load(url).placeholder(placeHolder).error(placeHolder).into(this)

/**
 * Shows the whole image at its own aspect ratio within the view's width.
 */
fun ImageView.loadImageWithAspect(path: String?): ViewTarget<ImageView, Drawable> {
    adjustViewBounds = true
    return Glide.with(this).load(path).fitCenter().into(this)
}

fun ImageView.loadCircularImage(
    url: String?,
    defOverride: PlaceHolderVariant = PlaceHolderVariant.SMALL,
    dynamicOverride: PlaceHolderVariant = PlaceHolderVariant.SMALL
): ViewTarget<ImageView, Drawable> =
    Glide.with(this).load(if (url.isNullOrEmpty()) null else url)
        .circleCrop()
        .placeholder(dynamicOverride.drawableRes)
        .error(dynamicOverride.drawableRes)
        .fallback(defOverride.drawableRes)
        .into(this)

fun ImageView.loadCircularImage(file: LocalStorageFile, imageData: String?): ViewTarget<ImageView, Drawable> =
    Glide.with(this).load(file)
        .thumbnail(thumbnailRequest(this, imageData)?.circleCrop())
        .circleCrop()
        .into(this)

/**
 * For views that draw themselves round (CircleImageView): no crop and no animation.
 */
fun ImageView.loadCircularImageView(file: LocalStorageFile, imageData: String?): ViewTarget<ImageView, Drawable> =
    Glide.with(this).load(file)
        .thumbnail(thumbnailRequest(this, imageData)?.dontAnimate())
        .dontAnimate()
        .into(this)

/**
 * Cross-fades from the current image to drawable.
 */
fun ImageView.setImageDrawableWithAnimation(drawable: Drawable, duration: Int = 300) {
    val current = this.drawable?.let { (it as? TransitionDrawable)?.getDrawable(1) ?: it }
    if (current == null) {
        setImageDrawable(drawable)
        return
    }
    val transition = TransitionDrawable(arrayOf(current, drawable)).apply { isCrossFadeEnabled = true }
    setImageDrawable(transition)
    transition.startTransition(duration)
}

private fun thumbnailRequest(view: ImageView, imageData: String?): RequestBuilder<Drawable>? =
    imageData?.takeIf { it.isNotEmpty() }?.let { Glide.with(view).load(ImageCompressionUtil.decode(it)) }
