/*
 * Fetches user profiles and restores purchases through AccountApi, authenticating each request
 * with the signed-in Firebase user's ID token. Both calls follow the same path: get the token,
 * launch a coroutine, build a JSON body that carries the trainer id as "cid", await the call and
 * report through a callback. Profiles fetched this way land in a shared in-memory map that
 * getCachedProfile reads, so a lookup only finds a profile after fetchProfiles has stored it.
 */
package com.seltafen.repository.core

import com.seltafen.repository.api.AccountApi
import com.seltafen.repository.model.account.UserProfile
import com.seltafen.repository.model.fdc.FoodDetails
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.core.get
import kotlin.LazyThreadSafetyMode

object AccountRepository : BaseRemoteRepository<FoodDetails>(), KoinComponent {

    /**
     * Resolved from Koin on first access; the NONE mode takes no lock, so initialization is not
     * guarded against concurrent first use.
     */
    private val accountApi by lazy(LazyThreadSafetyMode.NONE) {
        this.get<AccountApi>()
    }

    /**
     * Profiles keyed by uid. Every access below synchronizes on this map, including the writes
     * made inside the launched coroutine.
     */
    private val cachedProfiles: HashMap<String, UserProfile> = hashMapOf()

    fun fetchProfiles(ids: Set<String>, block: ((Boolean) -> Unit)) {
        if (ids.isEmpty()) {
            block.invoke(false)
            return
        }
        val loggedInUser: String? = UserRepository.currentUser?.user?.uid
        val trainerId = preference.trainerId
        // Only ids worth a request remain: for example, ids {a, b, c} with trainerId a and b
        // already cached leave just [c].
        val filteredIds = ids.filter { id ->
            id != trainerId && id != loggedInUser && !synchronized(cachedProfiles) { cachedProfiles.keys.contains(id) }
        }
        // Nothing is left to request, so the callback fires at once with false, as it does for
        // empty input.
        if (filteredIds.isEmpty()) {
            block.invoke(false)
            return
        }
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        firebaseUser?.getIdToken(false)?.addOnSuccessListener {
            val firebaseAccessToken = it.token
            if (firebaseAccessToken != null) {
                launch {

                    val jsonObject = JSONObject()

                    // The body sent is {"cid": trainerId, "uids": [...filteredIds]}; trainerId is
                    // read again from preferences here, inside the coroutine.
                    jsonObject.put("cid", preference.trainerId)
                    val jsonArray = JSONArray()
                    for (id in filteredIds) {
                        jsonArray.put(id)
                    }

                    jsonObject.put("uids", jsonArray)
                    val body: RequestBody = RequestBody.create(
                        MediaType.parse("application/json; charset=utf-8"),
                        jsonObject.toString()
                    )

                    val call = accountApi.getUserProfileByIds(
                        firebaseAccessToken,
                        body
                    )
                    val response = call.await()
                    if (response.isSuccessful) {
                        // Profiles without a uid are dropped because the uid is the cache key; a
                        // later profile with the same uid replaces an earlier one.
                        response.body()?.profiles?.forEach { userProfile ->
                            userProfile.uid?.let {
                                synchronized(cachedProfiles) { cachedProfiles[it] = userProfile }
                            }
                        }
                        // The callback runs on the main thread after the cache is filled, and it
                        // receives false here as on the early returns.
                        withContext(Dispatchers.Main
                        ) {
                            block.invoke(false)
                        }
                    }
                }
            }
        }
    }

    fun restorePurchases(packageName: String, purchaseToken: String, result: ((Boolean, String) -> Unit)) {
        val user = FirebaseAuth.getInstance().currentUser
        user?.getIdToken(false)
            ?.addOnSuccessListener {
                val firebaseAccessToken = it.token
                if (firebaseAccessToken != null) {
                    launch {
                        val jsonObject = JSONObject()

                        jsonObject.put("cid", preference.trainerId)
                        jsonObject.put("packageName", packageName)
                        jsonObject.put("token", purchaseToken)

                        val body: RequestBody = RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"),
                            jsonObject.toString()
                        )
                        val call = accountApi.getRestorePurchase(
                            firebaseAccessToken,
                            body
                        )
                        val response = call.await()
                        if (response.isSuccessful) {
                            // On success the server's message is preferred, falling back to the
                            // HTTP status message when the body or its message is null.
                            result.invoke(true, response.body()?.message ?: response.message())
                        } else {
                            result.invoke(false, response.message())
                        }
                    }
                }
            }?.addOnFailureListener {
                result.invoke(false, "Firebase auth token failed")
            }
    }

    //get user profile from cache
    fun getCachedProfile(id: String): UserProfile? {
        return synchronized(cachedProfiles) { cachedProfiles[id] }
    }
}
