package com.seltafen.repository.data.config

import com.google.firebase.firestore.PropertyName

/**
 * A colour theme: the app config document, or a trainer's own theme that replaces it.
 */
data class Config(
    @get:PropertyName("colors") @set:PropertyName("colors") var colors: Colors? = null,
    @get:PropertyName("gradient") @set:PropertyName("gradient") var gradient: Map<String, GradientColor>? = null,
    @get:PropertyName("bmi") @set:PropertyName("bmi") var bmi: List<BMIInfo>? = null
) {
    /**
     * Colours as hex without "#".
     */
    data class Colors(
        @get:PropertyName("wo") @set:PropertyName("wo") var workout: String? = null,
        @get:PropertyName("ml") @set:PropertyName("ml") var meal: String? = null,
        @get:PropertyName("water") @set:PropertyName("water") var water: String? = null,
        @get:PropertyName("healthKit") @set:PropertyName("healthKit") var healthKit: String? = null,
        @get:PropertyName("notification") @set:PropertyName("notification") var notificationColor: String? = null,
        @get:PropertyName("pp_home_tint") @set:PropertyName("pp_home_tint") var ppHomeTint: String? = null,
        @get:PropertyName("bg_accent") @set:PropertyName("bg_accent") var bgAccent: String? = null,
        @get:PropertyName("affirm_accent") @set:PropertyName("affirm_accent") var affirm_accent: String? = null,
        @get:PropertyName("pill_btn_accent") @set:PropertyName("pill_btn_accent") var pillBtnAccent: String? = null,
        @get:PropertyName("best_value") @set:PropertyName("best_value") var bestValue: String? = null
    )
}
