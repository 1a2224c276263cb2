/*
 * Builds Retrofit service instances from their interfaces. create picks a base URL for the
 * interface, then combines it with the shared OkHttpClient, the Moshi JSON converter and the
 * coroutine call adapter that lets methods return Deferred.
 */
package com.seltafen.repository.api

import com.seltafen.repository.BuildConfig
import com.seltafen.repository.api.repository.HubSpotRepository
import com.seltafen.repository.fitbit.FitBitApi
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Builds the Retrofit services. Each server's base URL is a build setting; everything not listed
 * in baseUrlOf is the project's own backend.
 */
object ApiClient {

    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    private val client = OkHttpClient()

    inline fun <reified T> create(): T = create(T::class.java)

    /**
     * A new Retrofit is built on every call, so callers should keep the service they get instead
     * of creating one per request.
     */
    fun <T> create(service: Class<T>): T = Retrofit.Builder()
        .baseUrl(baseUrlOf(service))
        .client(client)
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .addCallAdapterFactory(CoroutineCallAdapterFactory())
        .build()
        .create(service)

    /**
     * The match is on the exact interface class. For example, create<VimeoApi>() uses VIMEO_URL,
     * while create<AccountApi>() falls through to BASE_URL.
     */
    private fun baseUrlOf(service: Class<*>): String = when (service) {
        VimeoApi::class.java -> BuildConfig.VIMEO_URL
        FDCApi::class.java -> BuildConfig.FDC_URL
        HubSpotRepository::class.java -> BuildConfig.HUBSPOT_URL
        FitBitApi::class.java -> BuildConfig.FITBIT_URL
        else -> BuildConfig.BASE_URL
    }
}
