/*
 * Moshi models for the popups shown on home for a trainer, and for the rules limiting how often
 * each popup appears.
 */
package com.seltafen.repository.model.home

import com.squareup.moshi.Json

/**
 * The trainer id is sent as cid.
 */
data class InterstitialRequest(@Json(name = "cid") val trainerId: String)

data class InterstitialResponse(@Json(name = "data") val data: List<Interstitial> = emptyList())

/**
 * A popup shown on home. rules limit how often: at most rules.times showings, rules.minutes apart.
 */
data class Interstitial(
    @Json(name = "id") val id: String = "",
    @Json(name = "title") val title: String? = null,
    @Json(name = "desc") val desc: String? = null,
    @Json(name = "image") val image: String? = null,
    @Json(name = "cta1_title") val cta1_title: String? = null,
    @Json(name = "cta1_action") val cta1_action: String? = null,
    @Json(name = "cta2_title") val cta2_title: String? = null,
    @Json(name = "cta2_action") val cta2_action: String? = null,
    @Json(name = "rules") val rules: InterstitialRules? = null
) {
    /**
     * Marked transient, so Moshi neither reads nor writes it, and every parsed popup starts with
     * false.
     */
    @Transient
    var isEligible: Boolean = false
}

/**
 * Either limit may be missing.
 */
data class InterstitialRules(
    @Json(name = "times") val times: Int? = null,
    @Json(name = "minutes") val minutes: Int? = null
)
