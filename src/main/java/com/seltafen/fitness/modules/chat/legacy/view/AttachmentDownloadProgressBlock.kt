/*
 * Turns a download snapshot into a whole percentage for a message's attachment and forwards it to
 * the view model.
 */
package com.seltafen.fitness.modules.chat.legacy.view

import com.seltafen.repository.db.entities.UserChatMessage
import com.google.firebase.storage.FileDownloadTask

suspend fun AbstractChatPagedFragment.attachmentDownloadProgressBlock(message: UserChatMessage, snapshot: FileDownloadTask.TaskSnapshot) {
    // The media size wins over totalByteCount when set; 512 of 2048 bytes gives 25, truncated by
    // toInt.
    viewModel.updateDownloadProgress(message, ((snapshot.bytesTransferred.toDouble() / (message.media?.size
        ?: snapshot.totalByteCount)) * 100).toInt())
}
