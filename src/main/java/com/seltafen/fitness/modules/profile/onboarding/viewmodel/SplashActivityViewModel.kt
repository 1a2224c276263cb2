/*
 * Gathers the splash screen's startup data: the tags config from a use case, the trainer profile
 * when one exists, and the landing page. All three feed one mediator, which counts successful
 * emissions and posts a delayed true once every expected source has reported; any failure posts a
 * delayed false. When a user is logged in, a second mediator watches that user to store their
 * onboarding status, and ends the session on an exclusive-token mismatch or a block. The remaining
 * methods read and write shared preferences or decode claims from a dot-separated token payload.
 */
package com.seltafen.fitness.modules.profile.onboarding.viewmodel

import android.app.Application
import android.os.Handler
import android.util.Base64
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import com.seltafen.fitness.modules.profile.onboarding.useCases.GetTagsConfigUseCase
import com.seltafen.fitness.support.common.Resource
import com.seltafen.fitness.support.extension.toSafeInt
import com.seltafen.fitness.ui.BuildConfig
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.repository.components.TrainerWrap
import com.seltafen.repository.components.UserWrap
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.LandingPage
import com.seltafen.repository.data.Trainer
import com.seltafen.repository.prefs.AppPreference
import com.seltafen.repository.toberemoved.DataSingletonHolder
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class SplashActivityViewModel(
    private val app: Application,
    private val appPreference: AppPreference,
    private val getTagsConfigUseCase: GetTagsConfigUseCase
) : BaseScopeViewModel(app) {

    private val dataSingletonHolder = DataSingletonHolder.getInstance()

    /**
     * Counts successful emissions from all sources together and is never reset.
     */
    private var dataCount = 0
    /**
     * Starts at 2 for tags and landing page, and becomes 3 in init when a trainer source exists. A
     * MediatorLiveData forwards source values only while it has active observers, so this value is
     * settled before any observer here runs.
     */
    private var expectedSourceCount = 2
    private var trainerData: Trainer? = null
    private var landingPage: LandingPage? = null

    private val onBoardingStatusLiveData = MediatorLiveData<Resource<Boolean>>()
    private val tagsConfigLiveData = MediatorLiveData<Resource<Boolean>>()

    fun getOnBoardingStatusLiveData(): LiveData<Resource<Boolean>> = onBoardingStatusLiveData
    fun getTagsConfigLiveData(): LiveData<Resource<Boolean>> = tagsConfigLiveData

    /**
     * Every outcome, success or failure, reaches observers only after 2000 ms. The no-argument
     * Handler posts on the looper of the calling thread.
     */
    private fun postTagsResponse(b: Boolean) {
        Handler().postDelayed({ tagsConfigLiveData.postValue(Resource(b)) }, 2000)
    }

    private val tagsConfigObserver = Observer<Resource<Boolean>> {
        // Only a true payload counts toward the total; false or null data posts false instead.
        if (it.data() != null && it.data()) {
            dataCount++
            checkSourceCount()
        } else {
            postTagsResponse(false)
        }
    }

    private val trainerProfileObserver = Observer<Resource<TrainerWrap>> {
        if (it.isSuccessful()) {
            dataCount++
            trainerData = it.data()?.trainer
            checkSourceCount()
        } else {
            postTagsResponse(false)
        }
    }

    private val landingPageObserver = Observer<Resource<LandingPage>> {
        if (it.isSuccessful()) {
            dataCount++
            landingPage = it.data()
            checkSourceCount()
        } else {
            postTagsResponse(false)
        }
    }

    private val userObserver = Observer<Resource<UserWrap>> {
        if (it.isSuccessful()) {
            // Onboarding counts as done if it was skipped or completed; a missing user or flag
            // counts as false.
            val onBoardingStatus =
                (it.data()?.user?.onboarding_skipped ?: false) || (it.data()?.user?.isOnboardingComplete
                    ?: false)
            setUserOnBoardingStatusComplete(onBoardingStatus)
            onBoardingStatusLiveData.value = Resource(onBoardingStatus)
            // This check runs only when a local exclusive token is stored. If the user's
            // exclusive_token does not contain it, or is null, Google Fit is disconnected, the
            // exclusive logout runs on IO, and the blocked check below is skipped.
            if (appPreference.exclusiveLoginToken.isNotEmpty() && TrainerRepository.exclusiveLogoutSupport()) {
                if (it.data()?.user?.exclusive_token?.contains(appPreference.exclusiveLoginToken) != true) {
                    GoogleFitApi.disconnectGoogleFit(app)
                    launch(Dispatchers.IO) { exclusiveLogoutSession(this@SplashActivityViewModel) }
                    return@Observer
                }
            }
            val isBlocked = it.data()?.user?.blocked ?:false
            if (isBlocked) {
                GoogleFitApi.disconnectGoogleFit(app)
                launch(Dispatchers.IO) { blockedUserSession(this@SplashActivityViewModel) }
            }
        }
    }

    /**
     * Sources are attached before the user check, because getUserLoggedIn may wipe preferences as
     * a side effect.
     */
    init {
        tagsConfigLiveData.addSource(getTagsConfigUseCase.resultLiveData, tagsConfigObserver)
        TrainerRepository.getCurrent()?.let {
            tagsConfigLiveData.addSource(it, trainerProfileObserver)
            expectedSourceCount = 3
        }
        tagsConfigLiveData.addSource(dataSingletonHolder.getLandingPageLiveData(), landingPageObserver)

        if (getUserLoggedIn()) {
            getUsersData()
        }
    }

    private fun checkSourceCount() {
        // Example: with a trainer source, the first and second successes return here and the third
        // posts true. Any success after that posts nothing.
        if (dataCount != expectedSourceCount) return
        postTagsResponse(true)
    }

    fun setTermsAndPolicyText() {
        // Writes only for a non-common app or a trainerId of "fb". If the trainer observer has not
        // run yet, all three values are stored as empty strings.
        if (!appPreference.isCommonApp || appPreference.trainerId == "fb") {
            appPreference.sharedPrefs.edit()
                .putString("terms_and_condition", trainerData?.profile?.termConditions ?: "")
                .putString("privacy_policy", trainerData?.profile?.privacyPolicy ?: "")
                .putString("trainer_name", trainerData?.profile?.name ?: "").apply()
        }
    }

    fun getApp(): Application {
        return app
    }

    fun getUserLoggedIn(): Boolean {
        val userLoggedIn = appPreference.sharedPrefs.getBoolean("user_log_in", false)

        val isTrainerIdEmpty = appPreference.trainerId.isEmpty()

        // A logged-in flag with an empty trainerId clears every preference and signs out of
        // Firebase. The method still returns the true it read before clearing.
        if (userLoggedIn && isTrainerIdEmpty) {
            appPreference.sharedPrefs.edit().clear().apply()
            FirebaseAuth.getInstance().signOut()
        }
        return userLoggedIn
    }

    fun getUserOnBoardingStatus(): Boolean {
        return appPreference.sharedPrefs.getBoolean("user_onboarding_status", false)
    }

    /**
     * Shares the "user_onboarding_status" key with getUserOnBoardingStatus.
     */
    fun setUserOnBoardingStatusComplete(isComplete: Boolean) {
        appPreference.sharedPrefs.edit().putBoolean("user_onboarding_status", isComplete).apply()
    }

    fun fetchTagsConfigData() {
        // Its result arrives through resultLiveData, which is already attached to
        // tagsConfigLiveData in init.
        getTagsConfigUseCase.execute(Unit)
    }

    private fun getUsersData() {
        onBoardingStatusLiveData.addSource(UserRepository.getCurrent(), userObserver)
    }

    fun setLandingPageInfo() {
        if (!appPreference.isCommonApp || appPreference.trainerId == "fb") {
            appPreference.sharedPrefs.edit()
                .putString("get_started_button", landingPage?.landingPageInfo?.ctaNameLocalized ?: "")
                .putString("get_started_title", landingPage?.landingPageInfo?.splashTitleLocalized ?: "")
                .putString("get_started_sub_title", landingPage?.landingPageInfo?.splashSubTitleLocalized ?: "")
                .putString("get_started_image", landingPage?.landingPageInfo?.thumbnail ?: "")
                .putString("get_started_video", landingPage?.landingPageInfo?.video ?: "")
                .apply()
        }
    }

    fun getUserEmail(): String? {
        return appPreference.sharedPrefs.getString("user_email", "")
    }

    fun shouldForceUpdate(): Boolean {
        var forceUpdate = false

        // Example: a minSupportVer of "120" with build code 115 forces an update. A missing
        // android entry becomes "0" and never forces one.
        val minSupportVersion =
            (trainerData?.app?.appUpdateMap?.get("android")?.minSupportVer ?: "0").toSafeInt(0)

        if (minSupportVersion > 0 && minSupportVersion > BuildConfig.BuildVersionCode) {
            forceUpdate = true
        }
        return forceUpdate
    }


    /**
     * Takes the second dot-separated segment, Base64-decodes it, parses it as JSON and compares
     * the trimmed "email" to the stored user_email, which is not trimmed. A null or empty token, a
     * missing segment or any decode failure all yield true.
     */
    fun isCurrentUser(token: String?): Boolean {
        if (token.isNullOrEmpty()) return true
        val parts = token.split(".")
        val payload = parts.getOrNull(1) ?: return true
        return try {
            val decoded = String(Base64.decode(payload, Base64.DEFAULT))
            val json = JSONObject(decoded)
            val emailAddress = json.getString("email")
            emailAddress.trim() == getUserEmail()
        } catch (e: Exception) {
            true // assume same user if decoding fails
        }
    }

    /**
     * Uses the same payload decoding as isCurrentUser. JSONObject.getString throws when "email" is
     * absent, and that case is caught here and returns null.
     */
    fun getUserEmailFromToken(token: String?): String? {
        if (token.isNullOrEmpty()) return null
        val parts = token.split(".")
        val payload = parts.getOrNull(1) ?: return null
        return try {
            val decoded = String(Base64.decode(payload, Base64.DEFAULT))
            val json = JSONObject(decoded)
            json.getString("email").trim()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Same decoding as the email variant, but it reads the "uid" claim, and null covers every
     * failure.
     */
    fun getUserUidFromToken(token: String?): String? {
        if (token.isNullOrEmpty()) return null
        val parts = token.split(".")
        val payload = parts.getOrNull(1) ?: return null
        return try {
            val decoded = String(Base64.decode(payload, Base64.DEFAULT))
            val json = JSONObject(decoded)
            json.getString("uid").trim()
        } catch (e: Exception) {
            null
        }
    }
    /**
     * Reads the boolean "self_sign_up" claim. An absent or non-boolean claim makes getBoolean
     * throw, which returns false, the same as a missing or empty token.
     */
    fun isUserSelfSignUp(token: String?): Boolean {
        if (token.isNullOrEmpty()) return false
        val parts = token.split(".")
        val payload = parts.getOrNull(1) ?: return false
        return try {
            val decoded = String(Base64.decode(payload, Base64.DEFAULT))
            val json = JSONObject(decoded)
            json.getBoolean("self_sign_up")
        } catch (e: Exception) {
            false
        }
    }
}
