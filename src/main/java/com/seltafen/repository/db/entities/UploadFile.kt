package com.seltafen.repository.db.entities

import android.net.Uri
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.seltafen.fitness.support.common.ContentType
import com.seltafen.fitness.support.common.FileSource
import com.seltafen.fitness.support.common.ProgressImageType
import com.seltafen.fitness.support.common.UploadState
import com.google.firebase.storage.StorageReference

/**
 * A file queued for upload to Storage, kept until the upload succeeds. date groups check-in images
 * of one check-in; userDocId is the chat owner's user document for chat attachments.
 */
@Entity(tableName = "upload_file")
class UploadFile(
    @PrimaryKey val fileStorageReference: StorageReference,
    val fileUri: Uri,
    val uploadState: UploadState?,
    val fileSource: FileSource,
    val contentType: ContentType,
    val progressImageType: ProgressImageType?,
    val date: String?,
    val userDocId: String?
) {
    @Ignore
    constructor(
        fileName: StorageReference,
        uri: Uri,
        uploadState: UploadState?,
        fileSource: FileSource,
        contentType: ContentType,
        additionalData: ProgressImageType?,
        dateTime: String?
    ) : this(fileName, uri, uploadState, fileSource, contentType, additionalData, dateTime, null)

    @Ignore
    constructor(
        pathStorageRef: StorageReference,
        localPath: Uri,
        fileSrc: FileSource,
        contentType: ContentType,
        date: String?,
        docId: String?
    ) : this(pathStorageRef, localPath, null, fileSrc, contentType, null, date, docId)
}
