/*
 * Runs a one-shot crop: on first creation it opens the system chooser for an image, and when the
 * pick returns, crop decodes, rotates, crops and shrinks the picture. The activity then finishes
 * with the file URI, or with the thrown exception, wrapped in CropImage.ActivityResult. The
 * Options from the starting intent drive every size and ratio step.
 */
package com.seltafen.fitness.ui.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Lets the user pick a gallery image, then crops its centre to the requested aspect ratio (when
 * fixed), scales it down to the requested size and hands back the saved JPEG.
 */
class CropImageActivity : Activity() {

    private lateinit var options: CropImage.Options

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing options fall back to defaults rather than failing.
        options = intent.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_OPTIONS) ?: CropImage.Options()
        // Only on first creation: after a recreation the pending pick result still arrives, so
        // launching again would open a second chooser.
        if (savedInstanceState == null) {
            val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            startActivityForResult(Intent.createChooser(pick, null), PICK_IMAGE_REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK_IMAGE_REQUEST_CODE) return
        val source = data?.data
        // A back-out or an empty pick ends as cancelled.
        if (resultCode != RESULT_OK || source == null) {
            setResult(RESULT_CANCELED)
            finish()
            return
        }
        try {
            val uri = Uri.fromFile(crop(source))
            setResult(RESULT_OK, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, CropImage.ActivityResult(uri, null)))
        } catch (e: Exception) {
            // Any failure in crop, such as an unreadable stream, is returned with the error result
            // code instead of crashing.
            setResult(
                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE,
                Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, CropImage.ActivityResult(null, e))
            )
        }
        finish()
    }

    private fun crop(source: Uri): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Reads only the dimensions. Each decode needs a fresh stream, which is why the source is
        // opened three times.
        contentResolver.openInputStream(source).use { BitmapFactory.decodeStream(it, null, bounds) }
        var sampleSize = 1
        if (options.requestedWidth > 0 && options.requestedHeight > 0) {
            // Doubles the sample size while both halved sides still cover the request: 4000x3000
            // with 500x500 gives 4, so about 1000x750 is decoded.
            while (bounds.outWidth / (sampleSize * 2) >= options.requestedWidth &&
                bounds.outHeight / (sampleSize * 2) >= options.requestedHeight
            ) sampleSize *= 2
        }
        val decoded = contentResolver.openInputStream(source).use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } ?: throw IllegalArgumentException("Not an image: $source")
        val rotation = contentResolver.openInputStream(source).use {
            it?.let { stream -> ExifInterface(stream).rotationDegrees } ?: 0
        }
        // EXIF rotation is applied before cropping so the ratio is judged on the upright picture.
        val upright = if (rotation != 0) {
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, Matrix().apply { postRotate(rotation.toFloat()) }, true)
        } else decoded

        var width = upright.width
        var height = upright.height
        if (options.fixAspectRatio && options.aspectRatioX > 0 && options.aspectRatioY > 0) {
            val ratio = options.aspectRatioX.toFloat() / options.aspectRatioY
            // Trims the longer side: 1000x750 at 1:1 keeps 750x750, offset 125 from the left.
            if (width.toFloat() / height > ratio) width = (height * ratio).roundToInt()
            else height = (width / ratio).roundToInt()
        }
        var cropped = Bitmap.createBitmap(upright, (upright.width - width) / 2, (upright.height - height) / 2, width, height)
        if (options.requestedWidth > 0 && options.requestedHeight > 0) {
            val scale = min(options.requestedWidth.toFloat() / width, options.requestedHeight.toFloat() / height)
            // Only shrinks, never enlarges: 750x750 fitted into 500x500 gives scale 0.667.
            if (scale < 1f) {
                cropped = Bitmap.createScaledBitmap(cropped, (width * scale).roundToInt(), (height * scale).roundToInt(), true)
            }
        }
        // The timestamp keeps each result distinct in the cache directory.
        val file = File(cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
        FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    companion object {
        private const val PICK_IMAGE_REQUEST_CODE = 1
    }
}
