/*
 * Copies plain text to the system clipboard and can confirm it with a short toast.
 */
package com.seltafen.fitness.support.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

object ClipBoardUtils {

    /**
     * Puts text on the clipboard under label, then shows toastMessage when showToast.
     */
    fun copyTextToClipboard(
        context: Context,
        text: String,
        label: String,
        showToast: Boolean,
        toastMessage: String
    ) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Replaces the current clip; label is the user-visible description of the clip, not the
        // copied text.
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        // The toast is shown only after the clip has been set.
        if (showToast) Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show()
    }
}
