/*
 * Callback a host implements to react to the complete-profile tap.
 */
package com.seltafen.fitness.modules.profile.view.delegate.profileQuestionnaire

interface OnCompleteProfileClickListener {
    fun onCompleteProfileClicked()
}
