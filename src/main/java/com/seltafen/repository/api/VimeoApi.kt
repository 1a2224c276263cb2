package com.seltafen.repository.api

import com.seltafen.repository.data.vimeo.VimeoConfig
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * Vimeo's player configuration of a video, which lists its playable files.
 */
interface VimeoApi {

    @GET("video/{id}/config")
    fun getVimeoConfig(@Path("id") id: String): Call<VimeoConfig>
}
