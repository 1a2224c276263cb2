package com.seltafen.fitness.support.imageCompression

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

import kotlin.math.max
import kotlin.math.roundToInt

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Compressed copies of images, and the small base64 JPEG thumbnails ("image data") stored with a
 * file so it can be shown before the file arrives.
 */
object ImageCompressionUtil : KoinComponent {

    private const val THUMBNAIL_SIZE = 64f
    private const val THUMBNAIL_QUALITY = 60

    private val application: Application by inject()

    class CompressedImage(val file: File, val aspect: Float)

    /**
     * Writes file scaled down to at most maxSize pixels on its longer side to destinationPath.
     * aspect is width / height.
     */
    fun compressImage(
        file: File,
        format: Bitmap.CompressFormat,
        maxSize: Float,
        quality: Int,
        destinationPath: String
    ): CompressedImage {
        val bitmap = scaleDown(BitmapFactory.decodeFile(file.path)!!, maxSize)
        val destination = File(destinationPath)
        FileOutputStream(destination).use { bitmap.compress(format, quality, it) }
        return CompressedImage(destination, bitmap.width.toFloat() / bitmap.height.toFloat())
    }

    fun encode(bitmap: Bitmap): String {
        val thumbnail = scaleDown(bitmap, THUMBNAIL_SIZE)
        val bytes = ByteArrayOutputStream().use {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, it)
            it.toByteArray()
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Thumbnail of the image file at path; "" when it is not an image.
     */
    fun encode(path: String): String = BitmapFactory.decodeFile(path)?.let { encode(it) } ?: ""

    fun encode(uri: Uri): String =
        application.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?.let { encode(it) } ?: ""

    /**
     * The image of a thumbnail; null when data is empty or not an image.
     */
    fun decode(data: String?): Bitmap? {
        if (data.isNullOrEmpty()) return null
        return try {
            val bytes = Base64.decode(data, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    private fun scaleDown(bitmap: Bitmap, maxSize: Float): Bitmap {
        val ratio = maxSize / max(bitmap.width, bitmap.height)
        if (ratio >= 1f) return bitmap
        return Bitmap.createScaledBitmap(
            bitmap,
            max(1, (bitmap.width * ratio).roundToInt()),
            max(1, (bitmap.height * ratio).roundToInt()),
            true
        )
    }
}
