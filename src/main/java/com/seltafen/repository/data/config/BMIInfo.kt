/*
 * Describes a BMI band read from Firestore; every property has a default, so Kotlin also generates
 * a no-argument constructor.
 */
package com.seltafen.repository.data.config

import com.google.firebase.firestore.PropertyName

data class BMIInfo(
    @get:PropertyName("below") @set:PropertyName("below") var below: Float = 0f,
    @get:PropertyName("color") @set:PropertyName("color") var color: String = "",
    @get:PropertyName("label") @set:PropertyName("label") var label: String = "",
)
