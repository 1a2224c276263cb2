/*
 * Collects the popup's settings on one shared object through chained setters, each of which
 * returns the object itself. show copies the text and flags into the fragment's arguments and the
 * callbacks into its fields, then clears the object back to its defaults. Settings stay on the
 * object until show runs, and any caller's setters change them.
 */
package com.seltafen.fitness.ui.popup

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.seltafen.fitness.ui.views.AppTrackerPopupFragment

/**
 * Builds and shows an AppTrackerPopupFragment: a choice between the Google Fit and Fitbit rows
 * (each shown only when enabled) and an end action.
 */
object AppTrackerPopup {

    private var title: String? = null
    private var message: String? = null
    private var cancellable: Boolean = true
    private var googleFitEnabled: Boolean = false
    private var fitbitEnabled: Boolean = false
    private var endActionText: String? = null
    private var googleFitListener: () -> Unit = {}
    private var fitbitListener: () -> Unit = {}
    private var endAction: () -> Unit = {}

    fun setTitle(title: String?): AppTrackerPopup {
        this.title = title
        return this
    }

    fun setMessage(message: String?): AppTrackerPopup {
        this.message = message
        return this
    }

    fun isCancellable(cancellable: Boolean = true): AppTrackerPopup {
        this.cancellable = cancellable
        return this
    }

    /**
     * The flag and the callback are stored together, so a disabled row still keeps its callback.
     */
    fun setGoogleFitListener(isEnabled: Boolean, listener: () -> Unit): AppTrackerPopup {
        googleFitEnabled = isEnabled
        googleFitListener = listener
        return this
    }

    fun setFitbitListener(isEnabled: Boolean, listener: () -> Unit): AppTrackerPopup {
        fitbitEnabled = isEnabled
        fitbitListener = listener
        return this
    }

    fun setEndActionText(text: String, action: () -> Unit = {}): AppTrackerPopup {
        endActionText = text
        endAction = action
        return this
    }

    fun show(fragmentManager: FragmentManager) {
        val popup = AppTrackerPopupFragment()
        popup.arguments = Bundle().apply {
            putString("title", title)
            putString("message", message)
            putBoolean("cancelable", cancellable)
            putBoolean("google_fit_enable", googleFitEnabled)
            putBoolean("fitbit_enable", fitbitEnabled)
            putString("end_action_txt", endActionText)
        }
        // Callbacks cannot go into a Bundle, so they are set as fields; when the system recreates
        // the fragment, only its arguments are restored.
        popup.googleFitListener = googleFitListener
        popup.fitbitListener = fitbitListener
        popup.endAction = endAction
        // Runs after the Bundle and the fields are filled, so the popup keeps this call's settings
        // while the next caller starts from defaults.
        reset()
        popup.show(fragmentManager, AppTrackerPopupFragment::class.java.name)
    }

    private fun reset() {
        title = null
        message = null
        cancellable = true
        googleFitEnabled = false
        fitbitEnabled = false
        endActionText = null
        googleFitListener = {}
        fitbitListener = {}
        endAction = {}
    }
}
