/*
 * Turns a map of image types to local paths into check-in upload records and passes the whole
 * batch to ImageUploadUtils in one call. Each record keeps its image type as additional data.
 */
package com.seltafen.fitness.ui.checkin.useCases

import android.net.Uri
import com.seltafen.fitness.support.common.ContentType
import com.seltafen.fitness.support.common.FileSource
import com.seltafen.fitness.support.common.MediatorUseCase
import com.seltafen.fitness.support.common.ProgressImageType
import com.seltafen.fitness.support.common.UploadState
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.ImageReferenceUtils
import com.seltafen.fitness.support.utils.UploadFileSource
import com.seltafen.fitness.upload.ImageUploadUtils
import com.seltafen.repository.db.entities.UploadFile
import java.io.File
import java.util.ArrayList
import java.util.EnumMap

class UploadCheckInImagesUseCase : MediatorUseCase<Map<ProgressImageType, String?>, Unit>() {

    override fun execute(parameters: Map<ProgressImageType, String?>) {
        val listFile = ArrayList<UploadFile>()
        // Computed once, so every file in the batch shares the same dateTime.
        val date = DateHelper.getCurrentDate("dd MMM yyyy")

        for (type in parameters.keys) {
            val path = parameters[type]
            // A skipped entry adds nothing; if every entry is skipped, uploadImages still gets an
            // empty list.
            if (path == null || Uri.parse(path).lastPathSegment == null)
                continue
            // The stored name is the path's last segment plus .jpg, so /files/front_123 becomes
            // front_123.jpg, while uri points at the full local file.
            val uploadFile = UploadFile(
                fileName = ImageReferenceUtils.getUploadStorageRef(
                    UploadFileSource.CHECK_IN,
                    if (Uri.parse(path).lastPathSegment != null) "${Uri.parse(path).lastPathSegment}.jpg" else ""
                ),
                uri = Uri.fromFile(File(path)),
                uploadState = UploadState.INITIALIZED,
                fileSource = FileSource.CHECK_IN,
                contentType = ContentType.IMAGE,
                additionalData = type,
                dateTime = date
            )
            listFile.add(uploadFile)
        }
        ImageUploadUtils.uploadImages(listFile)
    }
}
