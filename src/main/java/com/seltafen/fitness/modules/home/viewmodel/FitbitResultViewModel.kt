package com.seltafen.fitness.modules.home.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.support.common.FitnessEventBus
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.data.FitnessEvent
import com.seltafen.fitness.ui.data.FitnessTracker
import com.seltafen.repository.data.FitBitInfo
import com.seltafen.repository.fitbit.FitBitApiManager
import com.seltafen.repository.prefs.AppPreference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Finishes the Fitbit connection once the OAuth redirect brings the code back.
 */
class FitbitResultViewModel(
    app: Application,
    appPreference: AppPreference
) : BaseScopeViewModel(app) {

    val fitBitTackerConnectedLiveData = MutableLiveData<Boolean>()

    fun fetchFitBitTokenAndSave(code: String) {
        launch(Dispatchers.IO) {
            fitBitTackerConnectedLiveData.postValue(saveFitBitToken(code))
        }
    }
}

/**
 * Trades the OAuth code for the tokens and keeps them with the user; true when connected. The
 * home cards are told a tracker changed.
 */
internal suspend fun saveFitBitToken(code: String): Boolean {
    val result = FitBitApiManager.getUserAccessToken(code)
    val token = (result as? Result.Success)?.body ?: return false
    FitBitApiManager.saveUserAccessToken(FitBitInfo(token.accessToken, token.refreshToken, token.userId))
    FitnessEventBus.postEvent(FitnessEvent(FitnessTracker.FITBIT))
    return true
}
