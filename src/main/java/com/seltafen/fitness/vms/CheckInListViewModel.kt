/*
 * Exposes the repository's current check-in list as checkInListLiveData, which a switchMap side
 * effect fills and a forever-observer keeps running until onCleared.
 */
package com.seltafen.fitness.vms

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import com.seltafen.fitness.ui.core.BaseViewModel
import com.seltafen.repository.components.CheckInWrap
import com.seltafen.repository.core.CheckInRepository
import org.koin.core.KoinComponent
import org.koin.core.inject

class CheckInListViewModel(app: Application) : BaseViewModel(app), KoinComponent {

    private val checkInRepository: CheckInRepository by inject()
    private val userRepository: CheckInRepository by inject()
    val checkInListLiveData = MutableLiveData<List<CheckInWrap>>()

    private val checkInListSource: LiveData<List<CheckInWrap>>
    /**
     * No-op; it only keeps switchMap subscribed so checkInListLiveData is filled even with no UI
     * observer.
     */
    private val checkInListObserver = Observer<List<CheckInWrap>> { }

    init {
        // Each emission stores resource.data() in checkInListLiveData and returns that same
        // LiveData.
        checkInListSource = Transformations.switchMap(checkInRepository.currentCheckInList()) { resource ->
            checkInListLiveData.value = resource.data()
            return@switchMap checkInListLiveData
        }
        checkInListSource.observeForever(checkInListObserver)
    }

    override fun doOnViewAttached() {
        super.doOnViewAttached()
    }

    override fun onCleared() {
        super.onCleared()
        checkInRepository.removeListObserver()
        // observeForever has no lifecycle owner, so without this removal the observer outlives the
        // ViewModel.
        checkInListSource.removeObserver(checkInListObserver)
    }
}
