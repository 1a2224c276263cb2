/*
 * Shows a fixed toast telling the user the chosen attachment file is not accepted.
 */
package com.seltafen.fitness.modules.chat.legacy.view

import com.seltafen.fitness.ui.R

internal class WrongFileNotice(private val fragment: AbstractChatPagedFragment) {
    fun show() {
        fragment.showToast(fragment.getString(R.string.attachment_wrong_file))
    }
}
