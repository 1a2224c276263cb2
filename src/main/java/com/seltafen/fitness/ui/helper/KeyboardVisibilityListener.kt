/*
 * Receives true when the soft keyboard opens and false when it closes.
 */
package com.seltafen.fitness.ui.helper

interface KeyboardVisibilityListener {
    fun onKeyboardVisibilityChanged(keyboardVisible: Boolean)
}
