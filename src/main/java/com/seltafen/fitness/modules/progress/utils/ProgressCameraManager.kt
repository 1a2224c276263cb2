/*
 * Builds file locations for check-in progress photos in app-specific external storage.
 * getOutputMediaFileUri turns a CameraPicture into a file URI for front.jpg, side.jpg or back.jpg
 * in a per-day folder under the primary downloads files directory. It does not create any
 * directories. getOutputMediaFile takes the picture type as an Int and a uuid. It makes sure a
 * single checkIn folder exists under the pictures files directory, then returns a file named by
 * type prefix and uuid.
 */
package com.seltafen.fitness.modules.progress.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.core.content.ContextCompat
import com.seltafen.fitness.modules.progress.model.CameraPicture
import com.seltafen.fitness.support.helper.DateHelper
import java.io.File
import java.util.Date
import timber.log.Timber

object ProgressCameraManager {

    fun getOutputMediaFileUri(picType: CameraPicture, app: Context): Uri {

        // The folder name comes from today's month-day-year, so the same type on the same day
        // always gives the same path.
        val formattedDate = DateHelper.format("MM-dd-yyyy", Date())
        // The first entry of getExternalFilesDirs is the primary external storage volume.
        val mediaStorageDirCheckIn = File(
            "${ContextCompat.getExternalFilesDirs(app, Environment.DIRECTORY_DOWNLOADS).firstOrNull()}${File.separator}pictures",
            "CheckIn/$formattedDate"
        )

        return when (picType) {
            CameraPicture.FRONT_PIC -> {
                val frontPicPath = mediaStorageDirCheckIn.path + File.separator + "front.jpg"
                val frontPicFile = File(frontPicPath)
                Uri.fromFile(frontPicFile)
            }
            CameraPicture.SIDE_PIC -> {
                val sidePicPath = mediaStorageDirCheckIn.path + File.separator + "side.jpg"
                val sidePicFile = File(sidePicPath)
                Uri.fromFile(sidePicFile)
            }
            CameraPicture.BACK_PIC -> {
                val backPicPath = mediaStorageDirCheckIn.path + File.separator + "back.jpg"
                val backPicFile = File(backPicPath)
                Uri.fromFile(backPicFile)
            }
        }
    }

    /**
     * picType is matched against the value field of each CameraPicture constant, not against the
     * enum itself.
     */
    fun getOutputMediaFile(uuid: String, picType: Int, app: Context): File? {
        val formattedDate =
            DateHelper.format("MM-dd-yyyy", Date())
        val externalFilesDir: File? = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val mediaStorageDirCheckIn = File(externalFilesDir?.toString(), "checkIn")

        // Create the storage directory if it does not exist
        if (!mediaStorageDirCheckIn.exists()) {
            // If the folder cannot be created, the failure is logged and null is returned, so
            // callers must handle null.
            if (!mediaStorageDirCheckIn.mkdirs()) {
                Timber.tag("PROGRESS_APP").e("Failed to create directory")
                return null
            }
        }
        // Create a media file name
        val mediaFile = when (picType) {
            // The names have no extension, and the uuid keeps each photo distinct within the one
            // shared folder.
            CameraPicture.FRONT_PIC.value -> {
                File(mediaStorageDirCheckIn.path + File.separator + "front_${uuid}")
            }
            CameraPicture.SIDE_PIC.value -> {
                File(mediaStorageDirCheckIn.path + File.separator + "side_${uuid}")
            }
            CameraPicture.BACK_PIC.value -> {
                File(mediaStorageDirCheckIn.path + File.separator + "back_${uuid}")
            }
            else -> null
        }

        return mediaFile!!
    }

}
