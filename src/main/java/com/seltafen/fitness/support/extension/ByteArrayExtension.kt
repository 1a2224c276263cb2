package com.seltafen.fitness.support.extension

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * The JPEG image flipped left to right, as a front camera frame is shown.
 */
fun ByteArray.mirrorHorizontal(): ByteArray {
    val bitmap = BitmapFactory.decodeByteArray(this, 0, size) ?: return this
    val matrix = Matrix().apply { preScale(-1f, 1f) }
    val mirrored = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
    return ByteArrayOutputStream().use {
        mirrored.compress(Bitmap.CompressFormat.JPEG, 100, it)
        it.toByteArray()
    }
}

/**
 * Writes the image to file as a JPEG, cut down to the frame the user saw: x pixels off each side
 * and at most height pixels from the top. An image that already went through the crop screen
 * (fromCrop) is written as it is. Null when the data is not an image.
 */
fun ByteArray.cropImage(file: File, x: Float, height: Int, fromCrop: Boolean = false): File? {
    if (fromCrop) {
        file.writeBytes(this)
        return file
    }
    val bitmap = BitmapFactory.decodeByteArray(this, 0, size) ?: return null
    val left = x.toInt().coerceIn(0, (bitmap.width - 1) / 2)
    val cropHeight = height.coerceIn(1, bitmap.height)
    val cropped = Bitmap.createBitmap(bitmap, left, 0, bitmap.width - 2 * left, cropHeight)
    FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    return file
}
