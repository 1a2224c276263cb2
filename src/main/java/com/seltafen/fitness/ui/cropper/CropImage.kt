/*
 * Serves as the entry point for cropping. activity() returns a builder that fills an Options
 * parcel, and start puts that parcel into an intent for CropImageActivity, launched for a result.
 * getActivityResult reads the parcelled ActivityResult back from the returned intent.
 */
package com.seltafen.fitness.ui.cropper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Picks an image from the gallery and crops it (CropImageActivity). The result comes back to
 * onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE: RESULT_OK with the cropped file's uri,
 * or CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the error.
 */
object CropImage {

    /**
     * Callers compare requestCode in onActivityResult against this value.
     */
    const val CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204
    /**
     * Intent extra keys shared with CropImageActivity; they are internal to this module.
     */
    internal const val CROP_IMAGE_EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS"
    internal const val CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT"

    fun activity(): ActivityBuilder = ActivityBuilder()

    /**
     * Returns null when the intent is null or carries no result extra.
     */
    fun getActivityResult(data: Intent?): ActivityResult? =
        data?.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT)

    @Parcelize
    class ActivityResult(val uri: Uri?, val error: Exception?) : Parcelable

    /**
     * Defaults: a 1:1 ratio that is not fixed, rotation and flipping on, counter-rotation off, and
     * 0 for the requested width and height.
     */
    @Parcelize
    class Options(
        var guidelines: CropImageView.Guidelines = CropImageView.Guidelines.ON_TOUCH,
        var allowRotation: Boolean = true,
        var allowCounterRotation: Boolean = false,
        var allowFlipping: Boolean = true,
        var aspectRatioX: Int = 1,
        var aspectRatioY: Int = 1,
        var fixAspectRatio: Boolean = false,
        var requestedWidth: Int = 0,
        var requestedHeight: Int = 0
    ) : Parcelable

    /**
     * The internal constructor means builders come only from activity(). Every setter changes the
     * one Options instance and returns the builder for chaining.
     */
    class ActivityBuilder internal constructor() {
        private val options = Options()

        fun setGuidelines(guidelines: CropImageView.Guidelines) = apply { options.guidelines = guidelines }

        fun setAllowRotation(allowRotation: Boolean) = apply { options.allowRotation = allowRotation }

        fun setAllowCounterRotation(allowCounterRotation: Boolean) =
            apply { options.allowCounterRotation = allowCounterRotation }

        fun setAllowFlipping(allowFlipping: Boolean) = apply { options.allowFlipping = allowFlipping }

        fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int) = apply {
            options.aspectRatioX = aspectRatioX
            options.aspectRatioY = aspectRatioY
        }

        fun setFixAspectRatio(fixAspectRatio: Boolean) = apply { options.fixAspectRatio = fixAspectRatio }

        /**
         * The cropped image is scaled down to fit within this size.
         */
        fun setRequestedSize(width: Int, height: Int) = apply {
            options.requestedWidth = width
            options.requestedHeight = height
        }

        /**
         * Launched through the activity, so the result is delivered to that activity's
         * onActivityResult.
         */
        fun start(activity: Activity) {
            val intent = Intent(activity, CropImageActivity::class.java)
                .putExtra(CROP_IMAGE_EXTRA_OPTIONS, options)
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        }
    }
}
