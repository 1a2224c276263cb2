/*
 * Shares one object across callers: builder clears leftover settings, the setters fill them in,
 * and build copies them into a new fragment's arguments and click fields before clearing again.
 * show runs build and then shows the dialog with the class name as its tag.
 */
package com.seltafen.fitness.ui.popup

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.seltafen.fitness.ui.views.AppPopupFragment

/**
 * Builds and shows an AppPopupFragment. The setters collect the dialog's text and actions (a
 * button without text is hidden); build or show hands them to a new dialog and starts afresh.
 */
object DialogPopup {

    private var title: String? = null
    private var message: String? = null
    private var cancellable: Boolean = true
    private var positiveButtonText: String? = null
    private var negativeButtonText: String? = null
    private var positiveClick: () -> Unit = {}
    private var negativeClick: () -> Unit = {}

    fun builder(): DialogPopup {
        // Clearing first means a chain started here never inherits values from an earlier chain
        // that was never built.
        reset()
        return this
    }

    fun setTitle(title: String?): DialogPopup {
        this.title = title
        return this
    }

    fun setMessage(message: String?): DialogPopup {
        this.message = message
        return this
    }

    fun isCancellable(cancellable: Boolean = true): DialogPopup {
        this.cancellable = cancellable
        return this
    }

    fun setPositiveButtonText(text: String, onClick: () -> Unit = {}): DialogPopup {
        positiveButtonText = text
        positiveClick = onClick
        return this
    }

    fun setNegativeButtonText(text: String, onClick: () -> Unit = {}): DialogPopup {
        negativeButtonText = text
        negativeClick = onClick
        return this
    }

    fun build(): AppPopupFragment {
        val popup = AppPopupFragment()
        popup.arguments = Bundle().apply {
            putString("title", title)
            putString("message", message)
            putBoolean("cancelable", cancellable)
            putString("positive_btn_txt", positiveButtonText)
            putString("negative_btn_txt", negativeButtonText)
        }
        // The click callbacks go into fields because a Bundle cannot hold them; after the system
        // recreates the fragment, only the arguments remain.
        popup.positiveClickListener = positiveClick
        popup.negativeClickListener = negativeClick
        // Runs after the copy, so the dialog keeps its values; for example,
        // builder().setPositiveButtonText("OK").build() gives title null, cancelable true,
        // positive "OK" and negative null.
        reset()
        return popup
    }

    fun show(fragmentManager: FragmentManager) {
        build().show(fragmentManager, AppPopupFragment::class.java.name)
    }

    private fun reset() {
        title = null
        message = null
        cancellable = true
        positiveButtonText = null
        negativeButtonText = null
        positiveClick = {}
        negativeClick = {}
    }
}
