/*
 * Resets a chat message's attachment download to not started by passing that status to the
 * fragment's view model.
 */
package com.seltafen.fitness.modules.chat.legacy.view

import com.seltafen.fitness.modules.chat.legacy.local.DownloadingStatus
import com.seltafen.repository.db.entities.UserChatMessage

suspend fun AbstractChatPagedFragment.attachmentDownloadNotStartedBlock(message: UserChatMessage) {
    viewModel.setDownloadingStatusFor(message, DownloadingStatus.DOWNLOADING_NOT_STARTED)
}
