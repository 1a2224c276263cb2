/*
 * Sends a reset-link request for the stored trainer id and email and publishes the outcome,
 * success or failure, as an Event on resetLinkResponse. Every path through requestResetLink posts
 * exactly one value.
 */
package com.seltafen.fitness.ui.userprofile.changePassword

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.model.toFailureDataState
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.api.repository.LoginRepository
import com.seltafen.repository.model.login.ResetLinkRequest
import com.seltafen.repository.model.login.ResetLinkResponse
import com.seltafen.repository.prefs.AppPreference
import kotlinx.coroutines.launch

/**
 * A password is changed through the link the server mails to the account's email.
 */
class ChangePasswordViewModel(
    app: Application,
    private val appPreference: AppPreference,
    private val loginRepository: LoginRepository
) : BaseScopeViewModel(app) {

    private val _resetLinkResponse = MutableLiveData<Event<DataState<ResetLinkResponse>>>()
    /**
     * A read-only view of the backing field, so only this class can post to it.
     */
    val resetLinkResponse: LiveData<Event<DataState<ResetLinkResponse>>> = _resetLinkResponse

    /**
     * The email the user signed in with a password.
     */
    fun getUserEmail(): String = appPreference.sharedPrefs.getString("user_email", "") ?: ""

    fun requestResetLink() {
        launch {
            val state: DataState<ResetLinkResponse> = try {
                val response = loginRepository.mailRestLinkAsync(
                    ResetLinkRequest(appPreference.trainerId, getUserEmail())
                ).await()
                val body = response.body()
                // Success needs a 2xx status and a parsed body. Any other response becomes a
                // failure built from the HTTP code and status message.
                if (response.isSuccessful && body != null) {
                    DataState.Success(body)
                } else {
                    RequestException(response.code(), mapOf("" to response.message())).toFailureDataState()
                }
            } catch (e: Exception) {
                // Thrown errors, such as a failed connection, are turned into a failure state
                // rather than leaving the coroutine.
                e.toFailureDataState()
            }
            // postValue can be called from any thread.
            _resetLinkResponse.postValue(Event(state))
        }
    }
}
