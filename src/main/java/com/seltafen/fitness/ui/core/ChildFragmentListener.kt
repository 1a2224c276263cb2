package com.seltafen.fitness.ui.core

import android.content.Intent

/**
 * Implemented by a parent fragment that takes actions from its child fragments.
 */
interface ChildFragmentListener {
    fun setupFragmentAction(intent: Intent)
}
