package com.seltafen.fitness.ui.helper

import android.app.Activity
import android.graphics.Rect
import android.view.View

/**
 * Tells a listener when the soft keyboard opens or closes, judged from how much of the window's
 * content is covered.
 */
object KeyboardVisibilityDetector {

    private const val KEYBOARD_MIN_HEIGHT_RATIO = 0.15

    fun setKeyboardVisibilityListener(activity: Activity, listener: KeyboardVisibilityListener) {
        val contentView: View = activity.findViewById(android.R.id.content)
        var wasVisible = false
        contentView.viewTreeObserver.addOnGlobalLayoutListener {
            val visibleFrame = Rect()
            contentView.getWindowVisibleDisplayFrame(visibleFrame)
            val screenHeight = contentView.rootView.height
            val covered = screenHeight - visibleFrame.bottom
            val isVisible = covered > screenHeight * KEYBOARD_MIN_HEIGHT_RATIO
            if (isVisible != wasVisible) {
                wasVisible = isVisible
                listener.onKeyboardVisibilityChanged(isVisible)
            }
        }
    }
}
