/*
 * Sends a named event to HubSpot for trainer-owner users, using the signed-in Firebase user's ID
 * token as the header and today's date as the value. logHubSpotEvent fetches the token
 * asynchronously and passes it to the suspend logEvent inside a Main-dispatcher coroutine.
 * Coroutine callers can call logEvent directly with their own header and value.
 */
package com.seltafen.repository.hubspot

import com.seltafen.fitness.support.helper.DateHelper
import com.seltafen.repository.api.repository.HubSpotRepository
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject

object HubSpotManager : KoinComponent {

    private val hubSpotApi: HubSpotRepository by inject()
    private val appPreference: AppPreference by inject()

    suspend fun logEvent(header: String, eventName: String, eventValue: String) {
        hubSpotApi.logEvent(header, eventName, eventValue)
    }

    fun logHubSpotEvent(event: String) {
        // If the flag is false, no user is signed in, or the token is null, nothing is sent and
        // nothing is reported. With false, getIdToken does not force a token refresh.
        if (appPreference.isTrainerOwner) {
            FirebaseAuth.getInstance().currentUser?.getIdToken(false)
                ?.addOnSuccessListener { result ->
                    result.token?.let { token ->
                        CoroutineScope(Dispatchers.Main).launch {
                            // The date uses the yyyy-MM-dd pattern, so only the day is sent, not
                            // the time of day.
                            logEvent(
                                token,
                                event,
                                DateHelper.getCurrentDate("yyyy-MM-dd")
                            )
                        }
                    }
                }
        }
    }
}
