/*
 * Backs the getting-started and login screens. Each network method posts loading, runs a
 * LoginRepository call through awaitResult on the view model's coroutine scope, and posts the
 * outcome as an Event-wrapped DataState to its own LiveData. makeCells and TrainerObserver share
 * cidItemList: cells get trainer data from TrainerRepository either at once or later through
 * trainerMediatorObserver, and the list is published only when every cell has it.
 * setTrainerIsOwner and setClientAppExperience read Firebase ID-token claims. For owners, the
 * tracking onboarding data is observed once to write the client app experience, and onCleared
 * removes that observer. The remaining methods read and write shared-preference keys or fields of
 * a token payload.
 */
package com.seltafen.fitness.modules.profile.onboarding.viewmodel

import android.app.Application
import android.util.Base64
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.seltafen.fitness.modules.profile.onboarding.cell.CidItemCell
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.model.DataState
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.support.model.errorresponse.DefaultErrorResponse
import com.seltafen.fitness.support.model.errorresponse.DynamicErrorResponse
import com.seltafen.fitness.support.model.errorresponse.JsonApiErrorResponse
import com.seltafen.fitness.support.model.toFailureDataState
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.api.repository.LoginRepository
import com.seltafen.repository.components.TrackingOnBoardingWrap
import com.seltafen.repository.components.TrainerWrap
import com.seltafen.repository.core.TrackingOnBoardingRepository
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ClientAppExperience
import com.seltafen.repository.model.login.LoginLinkRequest
import com.seltafen.repository.model.login.LoginLinkResponse
import com.seltafen.repository.model.login.LoginPasswordRequest
import com.seltafen.repository.model.login.LoginPasswordResponse
import com.seltafen.repository.model.login.ResetLinkRequest
import com.seltafen.repository.model.login.ResetLinkResponse
import com.seltafen.repository.model.login.SetPasswordRequest
import com.seltafen.repository.model.login.SetPasswordResponse
import com.seltafen.repository.model.login.UserInfoResponse
import com.seltafen.repository.prefs.AppPreference
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.squareup.moshi.Moshi
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Response
import timber.log.Timber

class GettingStartedViewModel(
    private val app: Application,
    private val appPreference: AppPreference,
    private val loginRepository: LoginRepository
) : BaseScopeViewModel(app) {

    /**
     * Assigned only in setClientAppExperience, so every removal first checks isInitialized.
     */
    lateinit var trackingOnBoardingLiveData: LiveData<Resource<TrackingOnBoardingWrap>>
    /**
     * Overwritten from the response body on each successful loginUser or setPassword call.
     */
    var mIsFirstLogin = false
    var isStateForgotPassword = false
    /**
     * Each network method posts true before launching and false on both result branches, before
     * the result itself is posted.
     */
    var loading = MutableLiveData<Event<Boolean>>()

    /**
     * Lazy, but loginLinkResponse exposes this same instance, so observers see the values posted
     * here.
     */
    private val _loginLinkResponse:
            MutableLiveData<Event<DataState<LoginLinkResponse>>> by lazy {
        MutableLiveData<Event<DataState<LoginLinkResponse>>>()
    }

    val loginLinkResponse: LiveData<Event<DataState<LoginLinkResponse>>> by lazy { _loginLinkResponse }

    private val _loginResponse = MutableLiveData<Event<DataState<UserInfoResponse>>>()
    val loginResponse: LiveData<Event<DataState<UserInfoResponse>>> = _loginResponse

    private val _loginPasswordResponse = MutableLiveData<Event<DataState<LoginPasswordResponse>>>()
    val loginPasswordResponse: LiveData<Event<DataState<LoginPasswordResponse>>> = _loginPasswordResponse

    private val _resetLinkdResponse = MutableLiveData<Event<DataState<ResetLinkResponse>>>()
    val resetLinkResponse: LiveData<Event<DataState<ResetLinkResponse>>> = _resetLinkdResponse

    private val _setPasswordResponse = MutableLiveData<Event<DataState<SetPasswordResponse>>>()
    val setPasswordResponse: LiveData<Event<DataState<SetPasswordResponse>>> = _setPasswordResponse

    val logoutLiveData = MutableLiveData<Boolean>()

    /**
     * Removes itself on the first value, so each registration writes at most once. It writes
     * nothing when the completed flag is null. When completed is true it keeps the stored date and
     * stamps now as the second time. When completed is false both times are now. The first
     * argument is always true.
     */
    private val trackingOnBoardingObserver = object :
        androidx.lifecycle.Observer<Resource<TrackingOnBoardingWrap>> {
        override fun onChanged(t: Resource<TrackingOnBoardingWrap>?) {
            trackingOnBoardingLiveData.removeObserver(this)
            if (t != null && t.isSuccessful) {
                val trackingOnBoardingWrap = t.data()
                if (trackingOnBoardingWrap != null) {
                    val isCompleted =
                        trackingOnBoardingWrap.trackingOnBoarding.getStarted?.subSteps?.clientAppExp?.completed
                    val updatedAt =
                        trackingOnBoardingWrap.trackingOnBoarding.getStarted?.subSteps?.clientAppExp?.date

                    isCompleted?.let {
                        val data = if (isCompleted) {
                            ClientAppExperience(true, updatedAt, Timestamp.now())
                        } else {
                            ClientAppExperience(true, Timestamp.now(), Timestamp.now())
                        }
                        TrackingOnBoardingRepository.updateClientAppExperience(data)
                    }
                }
            }
        }
    }

    /**
     * One instance is shared by every trainer source that makeCells adds to the mediator.
     */
    private val trainerObserver = TrainerObserver()

    /**
     * Mutated by makeCells and TrainerObserver. The same instance is posted to
     * trainerCellsLiveData, so receivers hold the live list rather than a snapshot.
     */
    val cidItemList = arrayListOf<CidItemCell>()
    val trainerCellsLiveData = MutableLiveData<ArrayList<CidItemCell>>()
    /**
     * MediatorLiveData forwards source values only while it has an active observer, so cells
     * waiting on a trainer are filled only if something observes this.
     */
    val trainerMediatorObserver = MediatorLiveData<Resource<TrainerWrap>>()

    val cidSelectObserver = MutableLiveData<String>()

    fun shouldShowForgotState() = isStateForgotPassword

    /**
     * Example: ids ["a","b"] where only "a" already has a cached value. Cell "a" gets its trainer
     * at once and cell "b" is added empty with its source attached, so nothing is posted yet. When
     * TrainerObserver fills "b", the list is posted. An empty list passes all() and is posted
     * immediately.
     */
    fun makeCells(list: List<String>) {
        cidItemList.clear()
        list.forEach {
            val cell = CidItemCell(it)
            val liveData = TrainerRepository.getTrainer(it)
            if (liveData.value != null) {
                val trainerWrap = liveData.value?.data()
                cell.trainerWrap = trainerWrap
                cidItemList.add(cell)
            } else {
                cidItemList.add(cell)
                // Adding the same source again with the same observer is ignored by
                // MediatorLiveData, so repeated ids do not register twice.
                trainerMediatorObserver.addSource(TrainerRepository.getTrainer(it), trainerObserver)
            }
        }
        // postValue lets this run off the main thread. The list is published only when no cell is
        // still waiting.
        if (cidItemList.all { it.trainerWrap != null })
            trainerCellsLiveData.postValue(cidItemList)
    }

    /**
     * Trainers that are not set up as whitelabel. Whitelabeled ones should not be handled by the client app
     * */
    fun getCidCells() = cidItemList.filter { it.trainerWrap?.isWhiteLabeled() == false }

    /**
     * Returns the repository's current trainer LiveData, which may be null.
     */
    fun getTrainerLiveData(): LiveData<Resource<TrainerWrap>>? = TrainerRepository.getCurrent()

    // Awaits the call and maps the response, its error body or a thrown exception to a Result
    private suspend fun <T> awaitResult(call: suspend () -> Response<T>): Result<T> {
        return try {
            val response = call()
            if (response.isSuccessful) {
                Result.Success(response.body(), response.code())
            } else {
                // The error body is read once as UTF-8. A missing body becomes an empty string, so
                // all three parses below fail quietly.
                val errorBody = response.errorBody()?.source()?.readUtf8()
                Timber.e(errorBody)
                val errorJson = errorBody.orEmpty()
                val moshi = Moshi.Builder().build()
                // Each format is parsed independently, and any parse failure becomes null, so one
                // shape failing does not hide another.
                val defaultMessage = try {
                    moshi.adapter(DefaultErrorResponse::class.java).fromJson(errorJson)?.message
                } catch (e: Exception) {
                    null
                }
                val dynamicMessage = try {
                    // All field messages are flattened into one string. Example: errors
                    // {"email":["taken"],"name":["short"]} gives "taken, short".
                    moshi.adapter(DynamicErrorResponse::class.java).fromJson(errorJson)!!
                        .errors.values.flatten().joinToString(", ")
                } catch (e: Exception) {
                    null
                }
                val jsonApiError = try {
                    moshi.adapter(JsonApiErrorResponse::class.java).fromJson(errorJson)
                } catch (e: Exception) {
                    null
                }
                // A JSON:API error list takes precedence. Each entry is keyed by its source
                // parameter, or "" if it has none, with the detail capitalized. Entries with
                // duplicate keys keep the last one.
                val errorList = jsonApiError?.errorList
                if (errorList != null) {
                    Result.Failure(
                        RequestException(
                            response.code(),
                            errorList.associate { (it.source?.parameter ?: "") to it.detail.capitalize() }
                        )
                    )
                } else {
                    // Otherwise a single entry keyed "" carries the default message, then the
                    // dynamic message, then "".
                    Result.Failure(
                        RequestException(
                            response.code(),
                            mapOf("" to (defaultMessage ?: dynamicMessage ?: ""))
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // Connectivity problems are expected and not logged
            if (e !is UnknownHostException && e !is SocketException && e !is SocketTimeoutException &&
                e !is TimeoutException && e !is ConnectException
            ) {
                Timber.tag("Network Request").e(e)
            }
            // Every thrown exception, connectivity ones included, becomes a Failure carrying the
            // exception itself.
            Result.Failure(e)
        }
    }

    /**
     * On success with a null body, null is posted instead of an Event.
     */
    fun getUserLoginLink(request: LoginLinkRequest) {
        loading.postValue(Event(true))
        launch {
            val response = awaitResult {
                loginRepository.mailLoginLinkAsync(request).await()
            }
            if (response is Result.Success) {
                loading.postValue(Event(false))
                _loginLinkResponse.postValue(response.body?.let { Event(DataState.Success(it)) })
            } else if (response is Result.Failure) {
                loading.postValue(Event(false))
                _loginLinkResponse.postValue(Event(response.toFailureDataState()))
            }
        }
    }

    /**
     * Sends the token together with the stored trainerId.
     */
    fun getUserInformation(token: String) {
        loading.postValue(Event(true))
        launch {
            val loginPasswordResponse = awaitResult {
                loginRepository.getUserInfoOnLoginAsync(token, appPreference.trainerId)
                    .await()
            }
            if (loginPasswordResponse is Result.Success) {
                loading.postValue(Event(false))
                _loginResponse.postValue(loginPasswordResponse.body?.let { Event(DataState.Success(it)) })
            } else if (loginPasswordResponse is Result.Failure) {
                loading.postValue(Event(false))
                _loginResponse.postValue(Event(loginPasswordResponse.toFailureDataState()))
            }
        }
    }

    /**
     * The request is built from the stored trainerId plus the given credentials.
     */
    fun loginUser(email: String, password: String) {
        loading.postValue(Event(true))
        launch {
            val loginPasswordResponse = awaitResult {
                loginRepository.loginAsync(
                    LoginPasswordRequest(
                        appPreference.trainerId,
                        email,
                        password
                    )
                ).await()
            }
            if (loginPasswordResponse is Result.Success) {
                loading.postValue(Event(false))
                loginPasswordResponse.body?.run {
                    // Set before the response is posted, so an observer reacting to it already
                    // reads the new mIsFirstLogin.
                    mIsFirstLogin = isFirstLogin
                }
                _loginPasswordResponse.postValue(loginPasswordResponse.body?.let { Event(DataState.Success(it)) })
            } else if (loginPasswordResponse is Result.Failure) {
                loading.postValue(Event(false))
                _loginPasswordResponse.postValue(Event(loginPasswordResponse.toFailureDataState()))
            }
        }
    }

    /**
     * The reset request carries the stored trainerId and the email.
     */
    fun requestResetLink(email: String) {
        loading.postValue(Event(true))
        launch {
            val linkResponse = awaitResult {
                loginRepository.mailRestLinkAsync(ResetLinkRequest(appPreference.trainerId, email))
                    .await()
            }

            if (linkResponse is Result.Success) {
                loading.postValue(Event(false))
                _resetLinkdResponse.postValue(linkResponse.body?.let { Event(DataState.Success(it)) })
            } else if (linkResponse is Result.Failure) {
                loading.postValue(Event(false))
                _resetLinkdResponse.postValue(Event(linkResponse.toFailureDataState()))
            }
        }
    }

    /**
     * As in loginUser, a successful body also refreshes mIsFirstLogin before the result is posted.
     */
    fun setPassword(passwordRequest: SetPasswordRequest) {
        loading.postValue(Event(true))
        launch {
            val setPasswordResponse = awaitResult {
                loginRepository.setPasswordAsync(passwordRequest)
                    .await()
            }

            if (setPasswordResponse is Result.Success) {
                loading.postValue(Event(false))
                setPasswordResponse.body?.run {
                    mIsFirstLogin = isFirstLogin
                }
                _setPasswordResponse.postValue(setPasswordResponse.body?.let { Event(DataState.Success(it)) })
            } else if (setPasswordResponse is Result.Failure) {
                loading.postValue(Event(false))
                _setPasswordResponse.postValue(Event(setPasswordResponse.toFailureDataState()))
            }
        }
    }

    /**
     * Base64-decodes the second dot-separated segment and parses it as JSON. Example: a payload of
     * {"isNew":false} gives false. Any failure returns true: a null or empty token, fewer than two
     * segments, bad Base64 or JSON, or a missing key.
     */
    fun isNewUser(token: String?): Boolean {
        if (token.isNullOrEmpty()) return true

        return try {
            val parts = token.split(".")
            if (parts.size < 2) return true

            val payload = parts[1]
            val decoded = String(Base64.decode(payload, Base64.DEFAULT))
            val jsonObject = JSONObject(decoded)

            jsonObject.getBoolean("isNew")
        } catch (e: Exception) {
            true // fallback in case of error
        }
    }

    /**
     * Uses the same segment decoding as isNewUser, but every failure case returns null instead.
     */
    fun getUserUidFromToken(token: String?): String? {
        if (token.isNullOrEmpty()) return null

        return try {
            val parts = token.split(".")
            if (parts.size < 2) return null

            val payload = parts[1]
            val decoded = String(Base64.decode(payload, Base64.DEFAULT))
            val json = JSONObject(decoded)

            json.getString("uid")
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Uses the same segment decoding, but every failure case defaults to false.
     */
    fun isUserSelfSignUp(token: String?): Boolean {
        if (token.isNullOrEmpty()) return false

        return try {
            val parts = token.split(".")
            if (parts.size < 2) return false

            val payload = parts[1]
            val decoded = String(Base64.decode(payload, Base64.DEFAULT))
            val jsonObject = JSONObject(decoded)

            jsonObject.getBoolean("self_sign_up") // returns Boolean
        } catch (e: Exception) {
            false // default fallback
        }
    }

    /**
     * Runs on the IO dispatcher, and logoutLiveData is posted only after UserRepository.logout
     * returns.
     */
    fun logout() {
        viewModelScope.launch(Dispatchers.IO) {
            UserRepository.logout(app)
            logoutLiveData.postValue(true)
        }
    }

    fun getCompanyID() = "acmefit"

    /**
     * An empty email also clears the password-based flag before storing.
     */
    fun setUserEmail(email: String) {
        if (email.isEmpty()) setPasswordBasedEmail(false)
        appPreference.sharedPrefs.edit().putString("user_email", email).apply()
    }

    fun getUserEmail(): String =
        appPreference.sharedPrefs.getString("user_email", "") ?: ""

    /**
     * Read back by isPasswordBasedEmail, which defaults to false.
     */
    fun setPasswordBasedEmail(value: Boolean) {
        appPreference.sharedPrefs.edit().putBoolean("user_email_password_based", value).apply()
    }

    fun isPasswordBasedEmail(): Boolean =
        appPreference.sharedPrefs.getBoolean("user_email_password_based", false)

    fun getTermsConditionText(): String? =
        appPreference.sharedPrefs.getString("terms_and_condition", "")

    fun setUserUUID(uuid: String) {
        appPreference.userId = uuid
    }

    fun getUserUUID(uuid: String) {
        appPreference.userId
    }

    fun getPrivacyPolicyText(): String? =
        appPreference.sharedPrefs.getString("privacy_policy", "")

    /**
     * This trainerId is what the login, reset and user-info requests above send.
     */
    fun setUserCidForCommonApp(cid: String) {
        appPreference.trainerId = cid
    }

    /**
     * Read back by getUserLoggedIn, which defaults to false.
     */
    fun setUserLoggedIn(value: Boolean) {
        appPreference.sharedPrefs.edit().putBoolean("user_log_in", value).apply()
    }

    fun setUserOnBoardingStatusComplete(value: Boolean) {
        appPreference.sharedPrefs.edit().putBoolean("user_onboarding_status", value).apply()
    }

    fun getUserLoggedIn(): Boolean =
        appPreference.sharedPrefs.getBoolean("user_log_in", false)

    /**
     * These getters return "" when the key is absent.
     */
    fun getTitle(): String =
        appPreference.sharedPrefs.getString("get_started_title", "") ?: ""

    fun getSubTitle(): String =
        appPreference.sharedPrefs.getString("get_started_sub_title", "") ?: ""

    fun getGetStartedButton(): String? =
        appPreference.sharedPrefs.getString("get_started_button", "")


    fun getThumbnail(): String =
        appPreference.sharedPrefs.getString("get_started_image", "") ?: ""


    fun getSplashVideo(): String =
        appPreference.sharedPrefs.getString("get_started_video", "") ?: ""


    /**
     * Uses the cached ID token without forcing a refresh and reads its "user_id" claim. It
     * proceeds only if the owner flag is already set, which setTrainerIsOwner does asynchronously.
     * Any previous observation is removed before the new LiveData is observed forever. That
     * observer is detached by its own first value or by onCleared.
     */
    fun setClientAppExperience() {
        // Get the current user
        FirebaseAuth.getInstance().currentUser?.let {
            it.getIdToken(false)?.addOnSuccessListener { result ->
                val uid = result.claims["user_id"] as? String

                // Check if the trainer is an owner
                if (appPreference.isTrainerOwner && uid != null) {
                    // Get the tracking onboarding live data and observe it
                    if (::trackingOnBoardingLiveData.isInitialized)
                        trackingOnBoardingLiveData.removeObserver(trackingOnBoardingObserver)
                    trackingOnBoardingLiveData =
                        TrackingOnBoardingRepository.getTrackingOnBoardingLiveData(uid)
                    trackingOnBoardingLiveData?.observeForever(trackingOnBoardingObserver)
                }
            }
        }
    }

    /**
     * Matches the trainer to a cell by comparing cid with the trainer id and does nothing if no
     * cell matches. Even a failed result triggers the post below once every cell is filled.
     */
    inner class TrainerObserver : androidx.lifecycle.Observer<Resource<TrainerWrap>> {
        override fun onChanged(t: Resource<TrainerWrap>?) {
            if (t != null && t.isSuccessful && t.data() != null) {
                val trainerWrap = t.data()
                val cell = cidItemList.find { it.cid == trainerWrap!!.id }
                cell.apply {
                    this?.trainerWrap = trainerWrap
                }
            }
            if (cidItemList.all { it.trainerWrap != null })
                trainerCellsLiveData.postValue(cidItemList)
        }
    }

    /**
     * The claim keyed by cid must be a list containing both "u" and "o" for the owner flag to be
     * set. The flag is only ever set to true here, and only after the token task succeeds.
     */
    fun setTrainerIsOwner(cid: String) {
        FirebaseAuth.getInstance().currentUser?.let { firebaseUser ->
            firebaseUser.getIdToken(false)?.addOnSuccessListener { result ->
                (result.claims[cid] as? List<String>)?.run {
                    if (containsAll(listOf("u", "o"))) appPreference.isTrainerOwner = true
                }
            }
        }
    }

    /**
     * The tracking observer was registered with observeForever, so it must be removed here or it
     * outlives the view model.
     */
    override fun onCleared() {
        if (::trackingOnBoardingLiveData.isInitialized)
            trackingOnBoardingLiveData.removeObserver(trackingOnBoardingObserver)
        super.onCleared()
    }

}
