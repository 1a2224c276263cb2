/*
 * Shows a toast saying a video is too large, filling in the fragment's maximum video size
 * converted to an Int.
 */
package com.seltafen.fitness.modules.chat.legacy.view

import com.seltafen.fitness.ui.R

internal class VideoSizeExceededNotice(private val fragment: AbstractChatPagedFragment) {
    fun show() {
        val message =
            fragment.getString(
                R.string.attachment_video_size_exceed,
                fragment.maxVideoAttachmentSize.toInt().toString()
            )
        fragment.showToast(message)
    }
}
