package com.seltafen.fitness.modules.profile.onboarding.model.layoutModels

import com.seltafen.repository.data.BmrOptions

/**
 * One tile of a BMR question: the option and its label.
 */
data class BmrModel(
    var title: String?,
    var isSelected: Boolean = false,
    var option: BmrOptions
)
