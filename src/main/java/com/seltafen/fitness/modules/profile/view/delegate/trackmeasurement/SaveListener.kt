/*
 * Single-method callback through which the host is told to save.
 */
package com.seltafen.fitness.modules.profile.view.delegate.trackmeasurement

interface SaveListener {
    fun onSave()
}
