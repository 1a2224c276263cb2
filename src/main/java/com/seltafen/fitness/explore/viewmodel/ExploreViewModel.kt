/*
 * Publishes whether the resources screen shows the purchase bar, recomputed from the current user
 * each time onUserUpdated runs.
 */
package com.seltafen.fitness.explore.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.prefs.AppPreference

/**
 * Backs the resources screen: whether the purchase bar shows.
 */
class ExploreViewModel(val app: Application, val appPreference: AppPreference) :
    BaseScopeViewModel(app) {

    val mPurchaseStatusLive: MutableLiveData<Boolean> = MutableLiveData()

    fun onUserUpdated() {
        // postValue lets any thread call this; when there is no current user, the value is false.
        mPurchaseStatusLive.postValue(UserRepository.getCurrentUser()?.showExplorePurchase() == true)
    }
}
