/*
 * Rebuilds the home explore pager's tabs on a coroutine and posts them to LiveData.
 * onTrainerUpdated keeps parseable config types, stamps each with its key and its bookmark and
 * search flags, then filters by pack and sorts by position. It posts only when the list differs
 * from mCurrentExploreConfig or the refresh is manual, and onUserUpdated posts the purchase flag
 * before calling it.
 */
package com.seltafen.fitness.explore.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.data.ExploreConfig
import com.seltafen.repository.data.shouldBookmarkExploreType
import com.seltafen.repository.data.shouldParseExploreType
import com.seltafen.repository.data.shouldSearchExploreType
import com.seltafen.repository.prefs.AppPreference

import kotlinx.coroutines.launch

class HomeExplorePagerViewModel(val app: Application, val appPreference: AppPreference) :
    BaseScopeViewModel(app) {

    /**
     * Holds the last list posted, and each rebuild is compared against it to skip unchanged
     * updates.
     */
    var mCurrentExploreConfig: List<ExploreConfig>? = null
    var mCurrentExploreConfigLive: MutableLiveData<List<ExploreConfig>> = MutableLiveData()
    val mPurchaseStatusLive: MutableLiveData<Boolean> = MutableLiveData()

    fun onTrainerUpdated(isManualRefresh: Boolean = false) {
        launch {
            val currentUser = UserRepository.getCurrentUser()
            // This local shadows the field, which is why later lines reach the field through
            // this@HomeExplorePagerViewModel.
            val mCurrentExploreConfig = mutableListOf<ExploreConfig>()
            val mTypeSet = currentUser?.getExploreConfig()?.keys ?: setOf()

            mTypeSet.filter {
                it.shouldParseExploreType()
            }.forEach { key ->
                currentUser?.getExploreConfig()?.get(key)?.apply {
                    this.key = key
                    this.localBookmarkEnabled = key.shouldBookmarkExploreType()
                    this.localSearchEnabled = key.shouldSearchExploreType()
                    mCurrentExploreConfig.add(this)
                }
            }

            // Uses the same pack filter and position ordering as the favorites pager, with null
            // positions counted as 0.
            val sortedList = mCurrentExploreConfig.filter {
                it.enabledWithPack(UserRepository.getCurrentUser()?.getExploreApiQueries()?.first)
            }.sortedBy { it.position ?: 0 }.toMutableList()

            // Skip the update when nothing changed, unless the refresh was requested manually
            if (this@HomeExplorePagerViewModel.mCurrentExploreConfig == sortedList && !isManualRefresh)
                return@launch

            this@HomeExplorePagerViewModel.mCurrentExploreConfig = sortedList
            // postValue lets the coroutine publish from any thread, and observers receive the same
            // list that is stored in the field.
            this@HomeExplorePagerViewModel.mCurrentExploreConfigLive.postValue(
                this@HomeExplorePagerViewModel.mCurrentExploreConfig
            )
        }
    }

    fun onUserUpdated() {
        // A null user yields false rather than null, and the rebuild that follows is not manual,
        // so the tabs are posted only if they changed.
        mPurchaseStatusLive.postValue(UserRepository.getCurrentUser()?.showExplorePurchase() == true)
        onTrainerUpdated()
    }
}
