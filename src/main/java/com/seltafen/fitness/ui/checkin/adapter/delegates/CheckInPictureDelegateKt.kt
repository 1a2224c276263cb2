/*
 * Builds an optional Glide bitmap request that serves as the thumbnail for a check-in photo.
 */
@file:JvmName("CheckInPictureDelegateKt")

package com.seltafen.fitness.ui.checkin.adapter.delegates

import android.graphics.Bitmap
import android.widget.ImageView
import com.seltafen.fitness.support.imageCompression.ImageCompressionUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder

internal fun getRequestBuilder(imageView: ImageView, base64String: String?): RequestBuilder<Bitmap>? {
    // Returns null when the string is null; otherwise it loads the result of
    // ImageCompressionUtil.decode.
    return base64String?.let {
        Glide.with(imageView)
            .asBitmap()
            .load(ImageCompressionUtil.decode(base64String))
    }
}
