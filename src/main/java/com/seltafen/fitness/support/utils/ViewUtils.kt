package com.seltafen.fitness.support.utils

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.View

import androidx.core.content.FileProvider

import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.ui.data.HomeViewType

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.core.KoinComponent
import org.koin.core.inject

import timber.log.Timber

/**
 * Singleton that gets the Application through Koin, so its save helpers need no Context from the
 * caller.
 */
object ViewUtils : KoinComponent {

    /**
     * Resolved on first use, so Koin must be started before any save method runs.
     */
    private val application: Application by inject()

    /**
     * The order of the home cards, which the stats cards follow too.
     */
    fun getHomeViewsOrderingList(): List<HomeViewType> = listOf(
        HomeViewType.LIVE_SESSION,
        HomeViewType.WORKOUT,
        HomeViewType.NUTRITION,
        HomeViewType.WATER,
        HomeViewType.ACTIVITY
    )

    /**
     * Use this function to save file from screen view.
     *
     * @param view = View to be converted to bitmap
     * @param saveToExternalStorage = if true save to external storage else save to local cache.
     */
    fun getImageUriFromView(view: View, saveToExternalStorage: Boolean = false): Uri? {
        //Define a bitmap with the same size as the view
        val returnedBitmap: Bitmap = Bitmap.createBitmap(
            view.width, view.height, Bitmap.Config.ARGB_8888
        )
        //Bind a canvas to it
        val canvas = Canvas(returnedBitmap)

        //Get the view's background
        val bgDrawable: Drawable? = view.background
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw. The background is painted first and the view on top. JPEG keeps no alpha, so
        // without a background, white fills the transparent areas.
        if (bgDrawable != null)
        //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas)
        else
        //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE)
        // draw the view on the canvas
        view.draw(canvas)

        return if (saveToExternalStorage) {
            saveImageToExternalStorage(returnedBitmap)
        } else {
            saveImageToCache(returnedBitmap)
        }
    }

    fun saveImageToCache(bitmap: Bitmap): Uri? {
        val imageStorage = File(application.cacheDir, Environment.DIRECTORY_DOWNLOADS)
        var shareURI: Uri? = null
        try {
            //if the directory does not exist it is created
            imageStorage.mkdirs()

            // Millisecond timestamp names the file, so two saves in the same millisecond share a
            // name and the later one overwrites.
            val file = File(imageStorage, "${System.currentTimeMillis()}.jpg")

            val fOut = FileOutputStream(file)
            // Quality 60 of 100 keeps shared files small; saveMediaToStorage writes at 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fOut)
            fOut.flush()
            fOut.close()

            // The authority must match a FileProvider declared as packageName + ".contentprovider"
            // whose paths cover cacheDir/Download. If it does not, getUriForFile throws
            // IllegalArgumentException, which escapes because only IOException is caught.
            shareURI = FileProvider.getUriForFile(
                application,
                application.packageName + ".contentprovider",
                file
            )
            dump(application.packageName + ".contentprovider")
        } catch (e: IOException) {
            Timber.e(Exception("IOException while trying to write file for sharing: " + e.message))
        }
        // Null when writing failed.
        return shareURI
    }

    /**
     * Thrown by the file or resolver stream. On Q and later, a null insert result leaves fos null,
     * and nothing is written.
     */
    @Throws(FileNotFoundException::class)
    fun saveMediaToStorage(bitmap: Bitmap) {
        //Generating a file name
        val filename = "${System.currentTimeMillis()}.jpg"

        //Output stream
        var fos: OutputStream? = null

        //For devices running android >= Q
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //getting the contentResolver
            application.contentResolver?.also { resolver ->

                //Content resolver will process the contentvalues
                val contentValues = ContentValues().apply {

                    //putting file information in content values
                    put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                    put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg")
                    // RELATIVE_PATH exists only from Q, placing the image under Pictures; older
                    // devices write straight into the public Pictures directory.
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }

                //Inserting the contentValues to contentResolver and getting the Uri
                val imageUri: Uri? =
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

                //Opening an outputstream with the Uri that we got
                fos = imageUri?.let { resolver.openOutputStream(it) }
            }
        } else {
            //These for devices running on android < Q
            val imagesDir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val image = File(imagesDir, filename)
            fos = FileOutputStream(image)
        }

        // use closes the stream even if compress throws; a null stream skips the write.
        fos?.use {
            //Finally writing the bitmap to the output stream that we opened
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
    }

    /**
     * Same JPEG at quality 60 as the cache copy, but in public Downloads and returned as a plain
     * file Uri.
     */
    private fun saveImageToExternalStorage(finalBitmap: Bitmap): Uri? {
        val imageStorage =
            File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
        var shareURI: Uri? = null
        try {
            //if the directory does not exist it is created
            imageStorage.mkdirs()

            val file = File(imageStorage, "${System.currentTimeMillis()}.jpg")

            val fOut = FileOutputStream(file)
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 60, fOut)
            fOut.flush()
            fOut.close()

            shareURI = Uri.fromFile(file)
        } catch (e: IOException) {
            Timber.e(Exception("IOException while trying to write file for sharing: " + e.message))
        }
        return shareURI
    }

    /**
     * Each path is inserted into MediaStore under a timestamp title, then the originals are
     * scanned, all on the IO dispatcher; an empty array skips the scan.
     */
    suspend fun showImagesInGallery(context: Context, paths: Array<String>) {
        withContext(Dispatchers.IO) {
            for (i in paths) {
                MediaStore.Images.Media.insertImage(
                    context.contentResolver,
                    i,
                    "IMG_${DateHelper.currentTimeInMillis}",
                    null
                )
            }

            if (paths.isNotEmpty()) {
                MediaScannerConnection.scanFile(context, paths, null, null)
            }
        }
    }

    /**
     * The scope is tied to no lifecycle, so the caller cannot cancel or await the scan.
     */
    fun scanFileThroughMediaScanner(context: Context, paths: Array<String>) {
        CoroutineScope(Dispatchers.IO).launch {
            scanFilesInBackground(context, paths)
        }
    }

    fun getGradientDrawable(
        colors: IntArray,
        orientation: GradientDrawable.Orientation = GradientDrawable.Orientation.TR_BL,
        radius: Float? = null
    ): GradientDrawable {
        // The default corners stay square unless a radius is given.
        return GradientDrawable(orientation, colors).apply {
            gradientType = GradientDrawable.LINEAR_GRADIENT
            shape = GradientDrawable.RECTANGLE
            if (radius != null) {
                this.cornerRadius = radius
            }
        }
    }
}
