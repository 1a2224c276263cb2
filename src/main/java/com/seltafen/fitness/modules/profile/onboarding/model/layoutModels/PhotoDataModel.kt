/*
 * Holds a photo's optional URL, an Int text value and two flags.
 */
package com.seltafen.fitness.modules.profile.onboarding.model.layoutModels

data class PhotoDataModel(
 var url: String? = "",
 var text: Int,
 var isSelected: Boolean = false,
 var isMandatory: Boolean = false
)
