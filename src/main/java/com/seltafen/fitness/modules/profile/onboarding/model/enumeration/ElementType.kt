package com.seltafen.fitness.modules.profile.onboarding.model.enumeration

/**
 * Layout elements of onboarding steps that are not plain question types.
 */
enum class ElementType(val value: String) {
    FLEXBOX("flexbox")
}
