/*
 * Fetches Vimeo video details for playback and casting through remote APIs from the base
 * repository. getVimeoConfig caches one LiveData per video id and fills it from an asynchronous
 * request, and getCachedLink reads that same map. The suspend functions run their request directly
 * and return a Resource or URL. getPlayableUrlFromSecureUrl exchanges the signed-in user's
 * Firebase ID token for a cast URL, falling back to the input URL whenever a step yields nothing.
 */
package com.seltafen.repository.core

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Resource
import com.seltafen.repository.data.vimeo.VimeoConfig
import com.seltafen.repository.data.vimeo.VimeoVideoResponse
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.tasks.await
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.HashMap

object VimeoRepository: BaseRemoteRepository<VimeoConfig>() {

    private const val currentVimeoDefaultQuality = "720p"

    /**
     * One LiveData per video id, kept for the life of the process; getVimeoConfig adds entries and
     * nothing removes them.
     */
    private val vimeoConfigLiveDataMap = HashMap<String, MutableLiveData<Resource<VimeoConfig>>>()

    fun getCachedLink(id: String): String? {
        // Yields null when the id was never requested, is still loading, or ended in an error.
        return vimeoConfigLiveDataMap[id]?.value?.takeIf { it.isSuccessful }?.data()?.playableLink
    }

    fun getVimeoConfig(id: String): LiveData<Resource<VimeoConfig>> {
        // A repeated id returns the existing LiveData without a new request, even one holding an
        // earlier error.
        if (vimeoConfigLiveDataMap.containsKey(id)) {
            return vimeoConfigLiveDataMap[id]!!
        } else {
            // Stored before enqueueing so both callbacks can find the entry by id.
            vimeoConfigLiveDataMap[id] = MutableLiveData()
            vimeoApi
                .getVimeoConfig(id)
                .enqueue(
                    object : Callback<VimeoConfig> {
                        override fun onFailure(call: Call<VimeoConfig>, t: Throwable) {
                            vimeoConfigLiveDataMap[id]?.postValue(Resource(Exception(t)))
                        }

                        override fun onResponse(
                            call: Call<VimeoConfig>,
                            response: Response<VimeoConfig>
                        ) {
                            if (!response.isSuccessful) {
                                // A non-2xx response is reported as an Exception with no message,
                                // and the body is ignored.
                                vimeoConfigLiveDataMap[id]?.postValue(Resource(Exception()))
                                return
                            }
                            vimeoConfigLiveDataMap[id]?.postValue(
                                Resource(
                                response.body()
                                )
                            )
                        }
                    }
                )
        }
        return vimeoConfigLiveDataMap[id]!!
    }

    suspend fun getVimeoConfigSync(id: String): Resource<VimeoConfig> {
        // execute runs the call on the current thread and returns once the response arrives.
        val response = vimeoApi.getVimeoConfig(id).execute()
        return if (response.isSuccessful) {
            Resource(data = response.body())
        } else {
            Resource(Exception())
        }
    }

    suspend fun getVimeoPlayableChromecastUrl(id: String): Resource<VimeoVideoResponse> {
        val response = fituddVimeoApi.getVimeoPlayableUrl(
            "fitbudd-prod-v1",
            preference.trainerId,
            id,
            currentVimeoDefaultQuality).execute()
        return if (response.isSuccessful) {
            val responseData = response.body()
            // The body is read as a map, with the flag under "success" and the URL under the video
            // id itself; missing or mistyped values become false and an empty string.
            val success = responseData?.get("success") as? Boolean
            val url = responseData?.get(id) as? String
            Resource(VimeoVideoResponse(
                success = success ?: false,
                url = url ?: ""
            ))
        } else {
            Resource(Exception())
        }
    }

    suspend fun getPlayableUrlFromSecureUrl(url: String): String {
        var remoteUrl = url
        // Each missing step (no user, task, result or token) returns the original URL unchanged.
        val user = FirebaseAuth.getInstance().currentUser ?: return url
        val task = user.getIdToken(false)
            ?: return url
        val tokenResponse = task.await() ?: return url
        val token = tokenResponse.token ?: return url
        val properties = JSONObject()
        val urls = JSONArray()
        urls.put(url)
        properties.put("cid", preference.trainerId)
        properties.put("urls", urls)
        // Sends a JSON object with the trainer id under cid and a one-element urls array holding
        // the input URL.
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), properties.toString())
        val call = fituddVimeoApi.getCastUrls(token, body)
        val response = call.await()
        if (response.isSuccessful) {
            val urlsResponse = response.body()
            // Only the first returned URL is used; an unsuccessful response or empty list leaves
            // the input URL.
            urlsResponse?.urls?.firstOrNull()?.let {
                remoteUrl = it
            }
        }
        return remoteUrl
    }
}
