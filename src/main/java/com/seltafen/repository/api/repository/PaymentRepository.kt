/*
 * Declares one authenticated POST that sends a PaymentPrePayCheckRequest as JSON. It returns a
 * Deferred Response holding a PaymentPrePayCheckResponse.
 */
package com.seltafen.repository.api.repository

import com.seltafen.repository.model.payment.PaymentPrePayCheckRequest
import com.seltafen.repository.model.payment.PaymentPrePayCheckResponse
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface PaymentRepository {

    @POST("payment/pre-pay-check")
    fun getPaymentPreCheckAsync(
        @Header("Authorization") token: String,
        @Body request: PaymentPrePayCheckRequest
    ): Deferred<Response<PaymentPrePayCheckResponse>>
}
