/*
 * Queues files for upload to the app's Firebase Storage bucket and reports their progress.
 * uploadImages checks each file, stores it in the local upload table and starts UploadService in
 * the foreground with the file's storage path; uploadPendingFiles does the same for every stored
 * row. uploadFileToFirebase looks up the row by storage reference and runs putFile. Its progress,
 * success and failure listeners update the row's state, the chat row's progress and the event bus.
 * Counters shared by all uploads feed a summary notification event and reset once every started
 * upload has either finished or failed.
 */
package com.seltafen.fitness.upload

import android.app.Application
import android.content.Intent
import androidx.core.content.ContextCompat
import com.seltafen.fitness.R
import com.seltafen.fitness.support.common.ContentType
import com.seltafen.fitness.support.common.FileSource
import com.seltafen.fitness.support.common.FileUploadData
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.support.common.NotificationUploadData
import com.seltafen.fitness.support.common.UploadState
import com.seltafen.fitness.support.utils.UploadFileSource
import com.seltafen.repository.db.FitnessDB
import com.seltafen.repository.db.entities.UploadFile
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import java.io.File
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject
import timber.log.Timber
import kotlin.coroutines.CoroutineContext

object ImageUploadUtils : KoinComponent, CoroutineScope {

    private val applicationContext: Application by inject()
    private val fitnessDB: FitnessDB by inject()
    /**
     * This initializer runs when the object is first used, which resolves the lazy FitnessDB
     * injection right away, so Koin must already provide it by then.
     */
    private val uploadDao = fitnessDB.uploadFileDao()
    private val userChatDao = fitnessDB.userChatDao()

    private val opts: FirebaseOptions = FirebaseApp.getInstance().options
    private val bucketName = "gs://${opts.storageBucket}"

    private val firebaseStorage: FirebaseStorage = FirebaseStorage.getInstance(bucketName)
    private var intent: Intent? = null
    private var filesToUpload: List<UploadFile> = ArrayList()
    /**
     * Holds live upload tasks keyed by storage reference. Entries are added when putFile starts
     * and removed on success or failure, and addFileToDb uses this map to cancel a check-in upload
     * that is being replaced.
     */
    private var uploadTaskMap = hashMapOf<StorageReference, UploadTask>()

    /**
     * Running totals for the summary notification. They are shared by every upload until
     * sendDownloadStateEvent resets them.
     */
    private var completedImageCount: Int = 0
    private var failedImageCount: Int = 0
    private var totalImageCount: Int = 0

    /**
     * Fetch all the pending files from db and upload
     * */
    fun uploadPendingFiles() {
        launch {
            // Every stored row is restarted, whatever upload state it has recorded.
            filesToUpload = uploadDao.getAllFiles()
            filesToUpload.forEach { uploadImage(it) }
        }
    }

    fun uploadImages(uploadFileList: List<UploadFile>) {
        launch {
            uploadFileList.forEach {
                // checkValidProgressImage throws instead of returning false. An invalid check-in
                // file therefore ends this coroutine, and files later in the list are not queued,
                // while earlier ones already are.
                if (checkValidProgressImage(it) && addFileToDb(it)) uploadImage(it)
            }
        }
    }

    fun deleteImage(
        fileName: String,
        source: UploadFileSource = UploadFileSource.CHECK_IN
    ) {
        launch { uploadDao.deleteImage(fileName) }
    }

    private fun checkValidProgressImage(uploadFile: UploadFile): Boolean {
        // A check-in file must carry a progress image type, because addFileToDb uses that type to
        // find an earlier upload for the same slot. Files from other sources always pass.
        if (uploadFile.fileSource == FileSource.CHECK_IN && uploadFile.progressImageType == null)
            throw Exception(applicationContext.getString(R.string.exception_file_upload))

        return true
    }

    private fun uploadImage(uploadUri: UploadFile) {
        // Each call overwrites the shared intent field. The service receives only the storage
        // path, not the UploadFile itself.
        intent = Intent(applicationContext, UploadService::class.java).putExtra("fileToUpload", uploadUri.fileStorageReference.path)
        ContextCompat.startForegroundService(applicationContext, intent!!)
    }

    fun uploadFileToFirebase(storageRefString: String) {
        launch {

            // The reference is rebuilt from the path so it can be matched against the stored row.
            // If no row matches, nothing is uploaded and no events are sent.
            var fileInStorage =
                firebaseStorage.getReference(storageRefString)

            // Upload file to Firebase Storage

            val fileFromDb = uploadDao.getImageByRef(fileInStorage) ?: return@launch

            // This can be null when the URI has no path segments, and the events then carry a null
            // name.
            val fileName = fileFromDb.fileUri.lastPathSegment

            uploadState(
                fileName,
                fileFromDb,
                UploadState.INITIALIZED,
                null
            )

            // Counts the file as started before the task exists, so the notification total
            // includes it while its bytes are still pending.
            sendDownloadStateEvent(UploadState.INITIALIZED)
            val uploadTask = fileFromDb.fileStorageReference.putFile(fileFromDb.fileUri)
            // The task is stored so that a newer check-in upload for the same date and type can
            // cancel it in addFileToDb.
            uploadTaskMap[fileFromDb.fileStorageReference] = uploadTask
            // Progress is a whole percent. It multiplies before dividing, and a zero total is
            // replaced by 1 to avoid dividing by zero; for example, 512 of 2048 bytes gives
            // 100*512/2048 = 25.
            uploadTask.addOnProgressListener { taskSnapShot: UploadTask.TaskSnapshot ->

                val percentDone =
                    (100 * taskSnapShot.bytesTransferred / (if (taskSnapShot.totalByteCount == 0L) 1L else taskSnapShot.totalByteCount)).toInt()

                uploadState(
                    fileName,
                    fileFromDb,
                    UploadState.UPLOADING,
                    percentDone
                )

                // The chat row is keyed by the storage reference's name, the same value matched as
                // attachment.identifier in Firestore.
                updateFileUploadStatusForChat(fileFromDb, percentDone)

                Timber.d("Upload is $percentDone percent done")
            }.addOnSuccessListener { taskSnapshot ->

                uploadState(
                    fileName,
                    fileFromDb,
                    UploadState.UPLOADED,
                    100
                )

                // Storage paths that contain groupChats are treated as group messages, and their
                // chat id comes from the path.
                updateAttachmentCompleteStatus(fileFromDb, storageRefString.contains("groupChats"))

                sendDownloadStateEvent(UploadState.UPLOADED)

                // On success the database row is deleted, along with the local file for check-in
                // images, so uploadPendingFiles will not start this file again.
                removeImageFromDb(fileFromDb)

                removeImageFromStorage(fileFromDb)

                uploadTaskMap.remove(fileFromDb.fileStorageReference)

            }.addOnFailureListener {

                // A failed upload keeps its database row, marked FAILED, so a later
                // uploadPendingFiles call restarts it. The chat progress of -1 marks the failure.
                sendDownloadStateEvent(UploadState.FAILED)

                uploadState(
                    fileName,
                    fileFromDb,
                    UploadState.FAILED,
                    null
                )

                updateFileUploadStatusForChat(fileFromDb, -1)

                uploadTaskMap.remove(fileFromDb.fileStorageReference)

                Timber.d("uploadFromUri : onFailure")

            }
        }

    }

    private fun updateFileUploadStatusForChat(
        fileInfo: UploadFile,
        uploadPercentage: Int
    ) {
        launch {
            userChatDao.updateUploadProgress(fileInfo.fileStorageReference.name, uploadPercentage)
        }
    }

    private fun updateAttachmentCompleteStatus(
        fileInfo: UploadFile,
        isGroupMessage: Boolean = false
    ) {
        // Only uploads that have a user document id and a file, video or audio content type update
        // a Firestore message; other uploads skip this step.
        fileInfo.userDocId?.let {
            if (fileInfo.contentType == ContentType.FILE
                || fileInfo.contentType == ContentType.VIDEO
                || fileInfo.contentType == ContentType.AUDIO
            ) {
                val messageRef = if (isGroupMessage) {
                    // For groups, the second path segment is the group document id; for example,
                    // /groupChats/abc/x.jpg gives abc. With fewer than two segments, messageRef is
                    // null and no query runs.
                    val path = fileInfo.fileStorageReference.path.removePrefix("/").split("/")
                    path.getOrNull(1)?.run {
                        FirebaseFirestore.getInstance().collection("groupChats")
                            .document(this)
                            .collection("messages")
                    }
                } else {
                    FirebaseFirestore.getInstance().collection("user_profiles")
                        .document(it)
                        .collection("messages")
                }

                // Only the first message whose attachment identifier matches is updated, and
                // completed and _uat are written as two separate updates.
                messageRef?.whereEqualTo(
                    "attachment.identifier",
                    fileInfo.fileStorageReference.name
                )?.get()
                    ?.addOnSuccessListener { snapshots ->
                        if (snapshots.isEmpty) return@addOnSuccessListener
                        snapshots.documents[0].reference.update(
                            "attachment.completed", true
                        )
                        snapshots.documents[0].reference.update(
                            "_uat",
                            Timestamp(Date())
                        )
                    }
            }
        }
    }

    private fun removeImageFromStorage(imageFile: UploadFile) {
        // Only check-in images are deleted from the device after upload; files from other sources
        // stay on disk.
        if (imageFile.fileSource == FileSource.CHECK_IN) {
            val file = File(imageFile.fileUri.path)
            if (file.exists()) file.delete()
        }
    }

    private fun uploadState(
        fileName: String?,
        imageFile: UploadFile,
        uploadState: UploadState,
        progress: Int?
    ) {
        // Every state change both posts an event and launches its own database write, so that
        // write is not awaited before later events.
        sendUploadStatusEvent(
            fileName, uploadState, progress, imageFile.fileSource == FileSource.CHECK_IN
        )

        updateStateInDb(imageFile, uploadState)
    }


    private fun updateStateInDb(
        uploadFile: UploadFile, progressState: UploadState
    ) {
        launch { uploadDao.updateUploadState(uploadFile.fileStorageReference, progressState) }
    }

    private fun removeImageFromDb(uploadFile: UploadFile) {
        launch { uploadDao.deleteItem(uploadFile) }
    }


    private suspend fun addFileToDb(uploadFile: UploadFile): Boolean {

        if (uploadFile.fileSource == FileSource.CHECK_IN) {
            val fileFromDb = uploadDao.getImage(
                fileSource = FileSource.CHECK_IN,
                targetFolderPrimaryKey = uploadFile.date,
                progressImageType = uploadFile.progressImageType
            )

            // A check-in upload for the same date and image type that is still initialized or
            // uploading gets its task cancelled and its row deleted, so the new file takes its
            // place. Rows in other states are left for insertOrReplaceItem.
            if (fileFromDb != null && (fileFromDb.uploadState == UploadState.INITIALIZED || fileFromDb.uploadState == UploadState.UPLOADING)) {
                uploadTaskMap[fileFromDb.fileStorageReference]?.cancel()
                uploadDao.deleteItem(fileFromDb)
            }

        }

        uploadDao.insertOrReplaceItem(uploadFile)

        return true
    }


    // MARK: Upload services
    private fun sendUploadStatusEvent(
        fileName: String?,
        uploadStatus: UploadState,
        uploadProgress: Int?,
        isCheckinImage: Boolean
    ) {
        val data = FileUploadData(fileName, uploadStatus, uploadProgress)
        Timber.d(data.toString())


        // For check-in images, UPLOADED calls removeAllSticky, and every other state is also
        // posted as a sticky event. The plain event below is posted in all cases.
        if (isCheckinImage) {
            if (uploadStatus == UploadState.UPLOADED)
                FitnessEventBus.removeAllSticky()
            else
                FitnessEventBus.postEventSticky(data)
        }

        FitnessEventBus.postEvent(data)
    }

    private fun sendDownloadStateEvent(uploadStatus: UploadState) {
        // INITIALIZED adds to the total, while UPLOADED and FAILED add to the finished counts.
        // Other states change no count but still post a summary.
        when (uploadStatus) {
            UploadState.INITIALIZED -> {
                totalImageCount++
            }

            UploadState.UPLOADED -> {
                completedImageCount++
            }

            UploadState.FAILED -> {
                failedImageCount++
            }

            else -> {}
        }

        val description =
            "$completedImageCount / $totalImageCount files have been uploaded"

        val status: String
        val reset: Boolean

        // Failed files count as finished here, so the pending figure is total minus completed and
        // failed. With 3 started, 1 uploaded and 0 failed, this shows "2 pending".
        if (totalImageCount != completedImageCount + failedImageCount) {
            status = "${totalImageCount - completedImageCount - failedImageCount} pending"
            reset = false
        } else {
            status = when {
                failedImageCount != 0 -> "$failedImageCount failed"
                else -> "All files have been uploaded successfully"
            }

            reset = true
            // The counts are reset only after the event is posted, so it keeps the final counts.
        }

        val event = NotificationUploadData(
            totalImageCount, completedImageCount, failedImageCount, description, status, reset
        )

        FitnessEventBus.postEvent(event)

        if (reset) resetCounts()
    }

    private fun resetCounts() {
        totalImageCount = 0
        completedImageCount = 0
        failedImageCount = 0
    }

    /**
     * Nothing in this object cancels the job, and the SupervisorJob keeps one failed launch from
     * cancelling the others.
     */
    private val job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main
}
