/*
 * Parses an HTML string into styled text with the androidx helper in its legacy mode, so callers
 * need not pass a mode flag.
 */
package com.seltafen.fitness.support.utils

import android.text.Spanned

object HtmlCompat {
    fun fromHtml(html: String): Spanned =
        androidx.core.text.HtmlCompat.fromHtml(html, androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY)
}
