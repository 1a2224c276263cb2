package com.seltafen.fitness.modules.profile.onboarding.interfaces

/**
 * A question step tells its host that its answer was saved.
 */
interface OnDataUpdated {
    fun setOnDataUpdated()
}
