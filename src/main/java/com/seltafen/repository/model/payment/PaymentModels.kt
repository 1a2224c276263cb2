package com.seltafen.repository.model.payment

import com.squareup.moshi.Json

data class PaymentPrePayCheckRequest(
    @Json(name = "cid") val trainerId: String,
    @Json(name = "email") val email: String,
    @Json(name = "packId") val packId: String,
    @Json(name = "pricingId") val pricingId: String
)

/**
 * code is one of the PrePayStatus values; link is the web checkout page, when there is one.
 */
data class PaymentPrePayCheckResponse(
    @Json(name = "code") val code: Int? = null,
    @Json(name = "message") val message: String? = null,
    @Json(name = "link") val link: String? = null
)

enum class PrePayStatus(val value: Int) {
    OK(0),
    SUBSCRIPTION(1),
    EXTEND(2),
    CONFLICT(3),
    ABORT(4)
}
