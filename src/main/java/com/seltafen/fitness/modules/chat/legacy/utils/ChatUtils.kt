/*
 * Singleton helpers for the legacy chat screens. They find message cells in a list by reference id
 * or file url, build local file paths under the app's external files directories, and build
 * Firebase Storage references through ImageReferenceUtils. The local-copy checks use the path
 * builders, then compare the file's byte length with the message's recorded media size. Other
 * helpers check MIME types against ChatImageType and ChatVideoType, test the upload size limit,
 * read video dimensions and make date labels. The Application is injected lazily through Koin, so
 * the path and label methods need Koin started before their first call.
 */
package com.seltafen.fitness.modules.chat.legacy.utils

import android.app.Application
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.util.Log

import com.seltafen.fitness.modules.chat.legacy.local.cells.BaseMessage
import com.seltafen.fitness.modules.chat.legacy.local.cells.ReceiverChatCell
import com.seltafen.fitness.modules.chat.legacy.local.cells.ReceiverImageCell
import com.seltafen.fitness.modules.chat.legacy.local.cells.ReceiverUrlCell
import com.seltafen.fitness.modules.chat.legacy.local.cells.SenderChatCell
import com.seltafen.fitness.modules.chat.legacy.local.cells.SenderImageCell
import com.seltafen.fitness.modules.chat.legacy.local.cells.SenderUrlCell
import com.seltafen.fitness.support.extension.getTimeInFormat
import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.fitness.support.utils.FileUtils
import com.seltafen.fitness.support.utils.ImageReferenceUtils
import com.seltafen.fitness.support.utils.UploadFileSource
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.repository.db.entities.UserChatMessage
import com.google.firebase.storage.StorageReference

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

import org.koin.core.KoinComponent
import org.koin.core.inject

object ChatUtils : KoinComponent {

    /**
     * Resolved from Koin on first access, not when the object is created. Every method that reads
     * it (the path builders, getChatDate and the yesterday branch of getChatBriefDate) fails if
     * Koin has no Application binding.
     */
    private  val application: Application by inject()

    const val compressedImageQuality = 80
    /**
     * Used by getChatBriefDate for today's messages: a 12-hour clock with an AM/PM marker.
     */
    const val timeFormat = "hh:mm a"
    const val compressedFileMaxSize: Float = 1920.0f

    const val AUDIO: String = "audio"
    const val VIDEO: String = "video"

    // 3:2 aspect ratio
    const val targetAspect = 3.0 / 2.0

    const val imageFactor = 0.7
    const val textFactor = 0.8

    /**
     * isSameDateMessage compares dates formatted with this pattern as strings, so the time of day
     * is ignored and only day, month and year count.
     */
    const val compressedFileDateFormat = "dd-MMM-yyyy"

    /**
     * 5 * 1024 = 5120 KB, about 5 MB, compared against the whole-kilobyte size in
     * isFileSizeWithinLimit.
     */
    const val maxFileSizeInKiloByte=5*1024

    /**
     * Returns the index of the first of the three sender cell types whose referenceId equals id.
     * Receiver cells never match, and the result is -1 when nothing matches, including on an empty
     * list.
     */
    fun findSenderIndexWithDocRefId(id: String, chatList: List<Cell>): Int {
        for (i in chatList.indices) {
            val cell = chatList[i]
            if ((cell is SenderChatCell && cell.referenceId == id) || (cell is SenderImageCell && cell.referenceId == id) || (cell is SenderUrlCell && cell.referenceId == id)) {
                return i
            }
        }
        return -1
    }

    /**
     * A cell must be an instance of T and also one of the six concrete cell types with a matching
     * referenceId. For example, T = SenderChatCell finds only sender text cells, while T = Cell
     * accepts any of the six. The function is inline with a reified T so the `is T` check can run
     * at runtime. Returns -1 when nothing matches.
     */
    inline fun <reified T> findIndexWithDocRefId(id: String, chatList: List<Cell>): Int {
        for (i in chatList.indices) {
            val cell = chatList[i]
            if (cell is T && ((cell is ReceiverImageCell && cell.referenceId == id) || (cell is ReceiverChatCell && cell.referenceId == id) || (cell is ReceiverUrlCell && cell.referenceId == id)
                || (cell is SenderChatCell && cell.referenceId == id) || (cell is SenderImageCell && cell.referenceId == id) || (cell is SenderUrlCell && cell.referenceId == id))
            ) {
                return i
            }
        }
        return -1
    }

    fun findIndexWithFileUrl(fileUrl: String, chatList: List<Cell>): Int {
        for (i in chatList.indices) {
            val cell = chatList[i]
            // Only SenderImageCell entries are checked, and the first whose media identifier
            // equals fileUrl wins.
            if (cell is SenderImageCell && cell.media.identifier  == fileUrl) {
                return i
            }
        }
        return -1
    }

    fun getChatImagePath(fileName: String): String {
        // The !! throws a NullPointerException when getExternalFilesDir returns null.
        val mediaStorageDir = File(
            application.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.absolutePath
                    + File.separator + "chats"
        )
        // The mkdirs result is ignored, so a failed create still returns a path.
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs()
        }
        return childWithin(mediaStorageDir, fileName).absolutePath
    }

    /**
     * Resolves name against parent by comparing canonical paths. If the result stays inside
     * parent, or is parent itself (as with "."), the child is returned unchanged. Otherwise
     * slashes, backslashes and ".." are replaced with underscores, so the name stays a single
     * entry in parent. For example, "../x" becomes ".._x" and then "__x". getCanonicalPath may
     * throw IOException.
     */
    private fun childWithin(parent: File, name: String): File {
        val child = File(parent, name)
        val parentPath = parent.canonicalPath
        val childPath = child.canonicalPath
        if (childPath == parentPath || childPath.startsWith(parentPath + File.separator)) {
            return child
        }
        return File(parent, name.replace('/', '_').replace('\\', '_').replace("..", "_"))
    }

    fun getChatAttachmentLocalPath(identifier: String, fileName: String): String {
        // Keeps only the text before the first dot: "abc.pdf" gives "abc" and "a.b.c" gives "a".
        // An identifier without a dot is used whole.
        val strProjectId = if (identifier.contains(".")) {
            identifier.substring(0, identifier.indexOf("."))
        } else {
            identifier
        }
        val chatsDir = File(
            application.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!.absolutePath
                    + File.separator + "chats"
        )
        // Both the folder segment and the file name go through childWithin. The result is
        // Documents/chats/<trimmed id>/<fileName>.
        val mediaStorageDir = childWithin(chatsDir, strProjectId)

        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs()
        }
        return childWithin(mediaStorageDir, fileName).absolutePath
    }

    /**
     * Same trimming and layout as getChatAttachmentLocalPath, but rooted at Documents/chats/video.
     */
    fun getChatVideoLocalPath(identifier: String, fileName: String): String {
        val strProjectId = if (identifier.contains(".")) {
            identifier.substring(0, identifier.indexOf("."))
        } else {
            identifier
        }
        val videoDir = File(
            application.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!.absolutePath
                    + File.separator + "chats" + File.separator + ChatUtils.VIDEO
        )
        val mediaStorageDir = childWithin(videoDir, strProjectId)

        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs()
        }
        return childWithin(mediaStorageDir, fileName).absolutePath
    }


    /**
     * Same trimming and layout as getChatAttachmentLocalPath, but rooted at Documents/chats/audio.
     */
    fun getChatAudioLocalPath(identifier: String, fileName: String): String {
        val strProjectId = if (identifier.contains(".")) {
            identifier.substring(0, identifier.indexOf("."))
        } else {
            identifier
        }
        val audioDir = File(
            application.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!.absolutePath
                    + File.separator + "chats" + File.separator + ChatUtils.AUDIO
        )
        val mediaStorageDir = childWithin(audioDir, strProjectId)

        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs()
        }
        return childWithin(mediaStorageDir, fileName).absolutePath
    }


    /**
     * Returns the index of the first message stamped at or before itemTime. Cells that are not
     * BaseMessage, or have no timestamp, are skipped. A null itemTime counts as the latest, so the
     * first stamped message qualifies. When nothing qualifies the result is 1, not -1.
     */
    fun searchPosition(chatList: List<Cell>, itemTime: Date?) : Int {
        for(i in chatList.indices){
            val cell = chatList[i]
            if(cell is BaseMessage){
                val timestamp = cell.timestamp
                // Uses <= 0, so a message stamped exactly at itemTime also qualifies.
                if(timestamp != null && (itemTime == null || timestamp.toDate().compareTo(itemTime) <= 0)) return i
            }
        }
        return 1
    }


    /**
     * A null time always counts as the same date. A message without a timestamp gives a null
     * messageDate, which never equals the formatted compareDate, so the result is false. Messages
     * at 23:59 and at 00:01 the next day give different strings.
     */
    fun isSameDateMessage(message: BaseMessage, time: Long?) : Boolean {
        if(time == null) {
            return true
        }
        val messageDate = message.timestamp?.toDate()?.getTimeInFormat(compressedFileDateFormat)
        val compareDate = Date(time).getTimeInFormat(compressedFileDateFormat)
        return messageDate == compareDate
    }

    /**
     * This method and the three after it all delegate to ImageReferenceUtils.getUploadStorageRef.
     * They differ only in the UploadFileSource passed: CHAT, CHAT_ATTACHMENT, CHAT_VIDEO or
     * CHAT_AUDIO.
     */
    fun getFileStoragePath(fileName: String, groupId: String?): StorageReference {
        return ImageReferenceUtils.getUploadStorageRef(UploadFileSource.CHAT,fileName, groupId)
    }

    fun getFileStoragePathForAttachment(fileName: String, groupId: String?): StorageReference {
        return ImageReferenceUtils.getUploadStorageRef(UploadFileSource.CHAT_ATTACHMENT,fileName, groupId)
    }

    fun getFileStoragePathForVideo(fileName: String, groupId: String?): StorageReference {
        return ImageReferenceUtils.getUploadStorageRef(UploadFileSource.CHAT_VIDEO,fileName, groupId)
    }

    fun getFileStoragePathForAudio(fileName: String, groupId: String?): StorageReference {
        return ImageReferenceUtils.getUploadStorageRef(UploadFileSource.CHAT_AUDIO,fileName, groupId)
    }

    /**
     * True only for the three sender cell types. Receiver cells and any other Cell give false.
     */
    fun isSenderCell(cell: Cell): Boolean {
        return ((cell is SenderChatCell) || (cell is SenderImageCell) || (cell is SenderUrlCell))
    }

    fun getDownloadStorageRef(fileName: String,isFullView : Boolean, fileType: UploadFileSource, basePath : String = "", groupId: String? = null): StorageReference {
        // The arguments are reordered for ImageReferenceUtils: type, name, full-view flag, then
        // basePath, which defaults to an empty base.
        val ref = ImageReferenceUtils.getDownloadStorageRef( fileType,fileName, isFullView, basePath)
        Log.e("StorageRef", "getDownloadStorageRef: $ref" )
        return ref
    }

    /**
     * Matches the resolved MIME type against each ChatImageType entry, ignoring case, so
     * "IMAGE/PNG" and "image/png" are treated the same.
     */
    fun isImageFile(uri : Uri): Boolean {
        val mimeType= FileUtils.getMimeType(uri)
        return ChatImageType.values().any {
             it.mimeType.equals(mimeType, ignoreCase = true)
        }
    }

    fun isVideoFile(uri : Uri):Boolean {
        val mimeType= FileUtils.getMimeType(uri)
        return ChatVideoType.values().any {
            it.mimeType.equals(mimeType, ignoreCase = true)
        }
    }

    /**
     * Returns null when FileUtils cannot resolve a path or the file does not exist. Otherwise it
     * returns whether the size is within 5120 KB. The size is truncated by integer division:
     * 5,243,903 bytes gives 5120 KB and passes, though it is slightly over 5 × 1024 × 1024 bytes.
     */
    fun isFileSizeWithinLimit(uri: Uri):Boolean? {
        val file = FileUtils.getPath(uri)

        // 1. Handle null or non-existent file
        val fileExists = file != null && File(file).exists()

        // 2. Calculate size only if the file exists,
        // otherwise use -1L as a signal value
        val fileSizeInKB = if (fileExists) {
            File(file!!).length() / 1024
        } else {
            -1L
        }

        // 3. If -1, return null, otherwise perform the comparison
        return if (fileSizeInKB == -1L) null else fileSizeInKB <= maxFileSizeInKiloByte
    }

    /**
     * A local copy counts only if the file exists and its byte length equals media.size exactly. A
     * partly downloaded file, or a message with no recorded size, gives false. The file name falls
     * back to the identifier when body is null. Building the path also creates its directories as
     * a side effect.
     */
    fun isAttachmentLocalCopyAvailable(userChatMessage: UserChatMessage): Boolean {
        val identifier = userChatMessage.media?.identifier ?: return false

        val file = File(getChatAttachmentLocalPath(identifier, userChatMessage.body ?: identifier))
        if (!file.exists()) return false

        val mediaSizeInByte = file.length()
        val requiredMediaSize = userChatMessage.media?.size
        return requiredMediaSize != null && (mediaSizeInByte == requiredMediaSize)
    }

    /**
     * Same check as isAttachmentLocalCopyAvailable, against the chats/video path.
     */
    fun isVideoLocalCopyAvailable(userChatMessage: UserChatMessage): Boolean {
        val identifier = userChatMessage.media?.identifier ?: return false

        val file = File(getChatVideoLocalPath(identifier, userChatMessage.body ?: identifier))
        if (!file.exists()) return false

        val mediaSizeInByte = file.length()
        val requiredMediaSize = userChatMessage.media?.size
        return requiredMediaSize != null && (mediaSizeInByte == requiredMediaSize)
    }

     /**
      * Same check as isAttachmentLocalCopyAvailable, against the chats/audio path.
      */
     fun isAudioLocalCopyAvailable(userChatMessage: UserChatMessage): Boolean {
        val identifier = userChatMessage.media?.identifier ?: return false

        val file = File(
            getChatAudioLocalPath(
                identifier,
                userChatMessage.body ?: identifier
            )
        )
        if (!file.exists()) return false

        val mediaSizeInByte = file.length()
        val requiredMediaSize = userChatMessage.media?.size
        return requiredMediaSize != null && (mediaSizeInByte == requiredMediaSize)
    }

    /**
     * Returns (aspect ratio, display width, display height). With rotation 90 or 270 the
     * dimensions are swapped: a 1920x1080 video rotated 90 gives (0.5625, 1080.0, 1920.0). If
     * either dimension is missing or not numeric, the result is (1.0, 0.0, 0.0).
     */
    fun getAspectRatioOfVideo(path: String): Triple<Double, Double, Double> {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(path)

        // Get width and height metadata
        val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            ?.toDoubleOrNull()

        val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            ?.toDoubleOrNull()

        // Handle video rotation (90/270 degree rotation swaps width and height)
        val rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)
        // All three values are read into locals first, so the retriever can be released before the
        // result is computed.
        retriever.release()

        return if (width != null && height != null) {
            // If rotation is 90 or 270, the displayed aspect ratio is inverted (Height/Width)
            if (rotation == "90" || rotation == "270") {
                Triple(height / width, height, width)
            } else {
                Triple(width / height, width, height)
            }
        } else {
            Triple(1.0, 0.0, 0.0)
        }
    }

    /**
     * Lists the MIME types in ChatVideoType declaration order.
     */
    fun getSupportedVideoMimeType():List<String>{
        return ChatVideoType.values().map {
            it.mimeType
        }
    }

    /**
     * Lists the MIME types in ChatImageType declaration order.
     */
    fun getSupportedImageMimeType(): List<String> {
        return ChatImageType.values().map {
            it.mimeType
        }
    }

    /**
     * Makes sure the public Downloads directory exists and returns a file named IMG_<current
     * millis>.<extension of fileName>. The file itself is not created here. Any exception along
     * the way gives null.
     */
    fun getImageFilePathForDownload(fileName : String): File? {
        try {
            val fileExtension=FileUtils.getExtentionName(fileName)
            val picturesStoragePath=File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
            picturesStoragePath.mkdirs()
            return File(picturesStoragePath, "IMG_"+System.currentTimeMillis() + "." + fileExtension)
        }catch (e : Exception){
            return null
        }
    }

    /**
     * Same as getImageFilePathForDownload, with the VIDEO_ prefix.
     */
    fun getVideoFilePathForDownload(fileName : String): File? {
        try {
            val fileExtension=FileUtils.getExtentionName(fileName)
            val picturesStoragePath=File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
            picturesStoragePath.mkdirs()
            val downloadFile =
                File(picturesStoragePath, "VIDEO_" +System.currentTimeMillis() + "." + fileExtension)
            return downloadFile
        }catch (e : Exception){
            return null
        }
    }

    /**
     * Same as getImageFilePathForDownload, with the AUDIO_ prefix.
     */
    fun getAudioFilePathForDownload(fileName : String): File? {
        try {
            val fileExtension=FileUtils.getExtentionName(fileName)
            val picturesStoragePath=File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
            picturesStoragePath.mkdirs()
            val downloadFile =
                File(picturesStoragePath, "AUDIO_" +System.currentTimeMillis() + "." + fileExtension)
            return downloadFile
        }catch (e : Exception){
            return null
        }
    }

    /**
     * Same as getImageFilePathForDownload, with the FILE_ prefix.
     */
    fun getFileFilePathForDownload(fileName : String): File? {
        try {
            val fileExtension=FileUtils.getExtentionName(fileName)
            val picturesStoragePath=File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
            picturesStoragePath.mkdirs()
            val downloadFile =
                File(picturesStoragePath, "FILE_" +System.currentTimeMillis() + "." + fileExtension)
            return downloadFile
        }catch (e : Exception){
            return null
        }
    }

    /**
     * Today and yesterday return localized resource strings. Any other date is formatted with the
     * caller's pattern in the default locale. The Calendar round trip keeps the same instant.
     */
    fun getChatDate(date : Date,format : String) : String {
        return when {
            DateHelper.isToday(date.time) -> application.resources.getString(com.seltafen.fitness.ui.R.string.today)
            DateHelper.isYesterday(date.time) -> application.resources.getString(com.seltafen.fitness.ui.R.string.yesterday)
            else -> {
                val simpleDateFormat =SimpleDateFormat(format,Locale.getDefault())
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = date.time
                simpleDateFormat.format(calendar.time)
            }
        }
    }

    /**
     * Order matters: today is also in the current year, so isToday has to be checked before
     * isCurrentYear.
     */
    fun getChatBriefDate(date: Date): String {
        return when {
            // Case 1: Today -> "hh:mm AM/PM" (using timeFormat constant)
            DateHelper.isToday(date.time) -> DateHelper.format(date, timeFormat)

            // Case 2: Yesterday -> "Yesterday"
            DateHelper.isYesterday(date.time) -> application.resources.getString(com.seltafen.fitness.ui.R.string.yesterday)

            // Case 3: This year -> "dd MMM"
            DateHelper.isCurrentYear(date.time) -> DateHelper.format(date, "dd MMM")

            // Case 4: Other -> "dd MMM yyyy"
            else -> DateHelper.format(date, "dd MMM yyyy")
        }
    }


    fun getWOVideoLocalPath(fileName: String): String {
        val identifier = UUID.randomUUID().toString()
        // Unlike the chat paths, fileName is joined directly under Documents/WORKOUT/video without
        // going through childWithin. The directory is created if it is missing.
        val mediaStorageDir = File(
            application.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!.absolutePath
                    + File.separator + "WORKOUT" + File.separator + ChatUtils.VIDEO
        )

        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs()
        }
        return File(mediaStorageDir, fileName).absolutePath
    }

}
