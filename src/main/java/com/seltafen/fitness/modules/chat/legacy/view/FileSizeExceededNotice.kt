/*
 * Shows a toast saying an attachment is too large, filling in the fragment's size limit converted
 * to an Int.
 */
package com.seltafen.fitness.modules.chat.legacy.view

import com.seltafen.fitness.ui.R

internal class FileSizeExceededNotice(private val fragment: AbstractChatPagedFragment) {
    fun show() {
        val message =
            fragment.getString(
                R.string.attachment_file_size_exceed,
                fragment.maxAttachmentSize.toInt().toString()
            )
        fragment.showToast(message)
    }
}
