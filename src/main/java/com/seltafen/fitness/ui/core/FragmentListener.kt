package com.seltafen.fitness.ui.core

/**
 * Implemented by a host activity that wants to know when a PlainFragment has shown its view.
 */
interface FragmentListener {
    fun onFragmentShowed()
}
