/*
 * Shows a toast saying a video is too long, filling in the fragment's maximum video duration
 * converted to an Int.
 */
package com.seltafen.fitness.modules.chat.legacy.view

import com.seltafen.fitness.ui.R

internal class VideoDurationExceededNotice(private val fragment: AbstractChatPagedFragment) {
    fun show() {
        val message =
            fragment.getString(
                R.string.attachment_video_duration_exceed,
                fragment.maxVideoAttachmentDuration.toInt().toString()
            )
        fragment.showToast(message)
    }
}
