/*
 * TextView extensions that add clickable link spans, set the underline paint flag and render HTML
 * text.
 */
package com.seltafen.fitness.support.extension

import android.graphics.Color
import android.graphics.Paint
import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat

/**
 * To add link on text view and handle it on click
 */
fun TextView.makeLinks(
    linkColor: Int? = Color.BLACK,
    vararg links: Pair<String, View.OnClickListener>
) {
    // Spans are set on a copy of the current text, so that text must already contain every link
    // string.
    val spannableString = SpannableString(this.text)
    for (link in links) {
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                // Moving the selection to 0 clears the highlight left on the tapped span before
                // the caller's listener runs.
                Selection.setSelection((view as TextView).text as Spannable, 0)
                view.invalidate()
                link.second.onClick(view)
            }

            // Without a super call ClickableSpan's default underline is skipped, so links only
            // change color and keep the text color when linkColor is null.
            override fun updateDrawState(ds: TextPaint) {
                if (linkColor != null)
                    ds.color = linkColor
            }
        }
        // indexOf finds only the first occurrence, so repeated link text is linked once.
        val startIndexOfLink = this.text.toString().indexOf(link.first)
        spannableString.setSpan(
            clickableSpan,
            startIndexOfLink,
            startIndexOfLink + link.first.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }
    this.movementMethod =
        LinkMovementMethod.getInstance() // without LinkMovementMethod, link can not click
    this.setText(spannableString, TextView.BufferType.SPANNABLE)
}

/**
 * To underline text in text view
 */
fun TextView.underline() {
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
}

/**
 * To load text as html text
 */
fun TextView.loadTextAsHtml(value: String) {
    // Flag 0 is HtmlCompat.FROM_HTML_MODE_LEGACY.
    this.text = HtmlCompat.fromHtml(value, 0)
}
