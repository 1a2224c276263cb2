package com.seltafen.fitness.modules.profile.onboarding.model

/**
 * The goal step of the get-started flow: its header.
 */
data class GetStartedGoalResponse(val step: Step) {
    data class Step(val title: String?, val desc: String?)
}
