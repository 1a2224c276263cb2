/*
 * Builds Firebase Storage references for chat, check-in and profile media. Per-user paths sit
 * under user_profiles/<current user document id>, and group chats sit under
 * companies/<groupId>/groupChats. Upload paths always end in the "original" folder. Download paths
 * pick a size folder from the screen size and the full-view flag.
 */
package com.seltafen.fitness.support.utils

import com.seltafen.fitness.support.extension.ScreenSize
import com.seltafen.fitness.support.extension.getScreenSize
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.util.FirestoreUtils
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import org.koin.core.KoinComponent
import org.koin.core.inject

object ImageReferenceUtils :
    KoinComponent {

    internal val firebaseStorage: FirebaseStorage = FirebaseStorage.getInstance()

    private val preference: AppPreference by inject()

    private val userProfileStorageRef: StorageReference by lazy {
        userProfileStorageReference()
    }
    private val trainnerStorageRef: StorageReference by lazy { firebaseStorage.getReference("trainers") }

    /**
     * Calls FirestoreUtils.getUserDocReference() again on every call rather than caching it, so
     * the path follows the user document at call time.
     */
    internal fun storageRef(): StorageReference =
        firebaseStorage.getReference("user_profiles")
            .child(FirestoreUtils.getUserDocReference().id)

    private fun groupChatStorageRef(groupId: String): StorageReference {
        return firebaseStorage.getReference(getGroupChatStoragePath(groupId))
    }

    fun getGroupChatStoragePath(groupId: String) = "companies/${groupId}/groupChats"

    /**
     * A null or empty groupId falls back to the user's own chats folder; for example "g1" gives
     * companies/g1/groupChats/chats.
     */
    fun chatStorageReference(groupId: String? = null): StorageReference = if (!groupId.isNullOrEmpty()) {
        groupChatStorageRef(groupId).child("chats")
    } else {
        storageRef().child("chats")
    }

    private fun checkInStorageReference(): StorageReference = storageRef().child("checkins")

    private fun userProfileStorageReference(): StorageReference = storageRef().child("profile")

    fun pathStorageReference(path: String): StorageReference = firebaseStorage.getReference(path)

    fun getDownloadStorageRef(
        uploadFileType: UploadFileSource,
        fileName: String,
        isFullView: Boolean = false,
        basePath: String = ""
    ): StorageReference {

        // Full view moves one size up. A SMALL screen gives "640" for thumbnails and "1280" for
        // full view; a NORMAL screen gives "1280" and "1920".
        val type = when (getScreenSize()) {
            ScreenSize.SMALL -> if (isFullView) ImageType.MEDIUM else ImageType.SMALL

            ScreenSize.NORMAL -> if (isFullView) ImageType.LARGE else ImageType.MEDIUM
        }

        // An empty basePath means the current user's chats; otherwise it is basePath/chats, such
        // as a group path from getGroupChatStoragePath.
        val chatRef = if (basePath.isEmpty()) {
            chatStorageReference()
        } else {
            pathStorageReference(basePath).child("chats")
        }

        return when (uploadFileType) {
            UploadFileSource.CHAT ->
                chatRef.child(type.value).child(fileName)

            // Attachments, videos and audio share one "attachment" folder with no size level, so
            // the size choice does not affect them.
            UploadFileSource.CHAT_ATTACHMENT, UploadFileSource.CHAT_VIDEO, UploadFileSource.CHAT_AUDIO ->
                chatRef.child("attachment").child(fileName)

            UploadFileSource.CHECK_IN ->
                checkInStorageReference().child(type.value).child(fileName)

            UploadFileSource.PROFILE ->
                userProfileStorageReference().child(type.value).child(fileName)
        }
    }

    fun getUploadStorageRef(
        uploadFileType: UploadFileSource,
        fileName: String,
        groupId: String? = null
    ): StorageReference =
        chatStorageReference(groupId).run {
            when (uploadFileType) {
                UploadFileSource.CHAT ->
                    this.child(ImageType.ORIGINAL.value).child(fileName)

                UploadFileSource.CHAT_ATTACHMENT, UploadFileSource.CHAT_VIDEO, UploadFileSource.CHAT_AUDIO ->
                    this.child("attachment").child(fileName)

                UploadFileSource.CHECK_IN ->
                    checkInStorageReference().child(ImageType.ORIGINAL.value)
                        .child(fileName)

                UploadFileSource.PROFILE ->
                    userProfileStorageReference().child(ImageType.ORIGINAL.value)
                        .child(fileName)
            }
        }

    /**
     * Each value is the storage path segment used as a size folder name.
     */
    enum class ImageType(val value: String) {
        ORIGINAL("original"),
        LARGE("1920"),
        MEDIUM("1280"),
        SMALL("640"),
        VERY_SMALL("240")
    }
}
