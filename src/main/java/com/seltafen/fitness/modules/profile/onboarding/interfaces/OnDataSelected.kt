package com.seltafen.fitness.modules.profile.onboarding.interfaces

/**
 * A question step tells its host whether it holds a valid answer, so the host can enable Next.
 */
interface OnDataSelected {
    fun onDataSelected(isTrue: Boolean)
}
