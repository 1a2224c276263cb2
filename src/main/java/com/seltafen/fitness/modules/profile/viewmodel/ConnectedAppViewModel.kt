/*
 * Shows the wearable trackers enabled in preferences as cells, and adds a reminder-toggle cell
 * when the trainer asks for the wearable popup and at least one enabled tracker is connected. The
 * list is built in init and rebuilt by onUserUpdated only when the user's reminder flag no longer
 * matches the shown cell. disconnectFitBit revokes the Fitbit token in a coroutine and reports the
 * outcome on fitBitDisconnected. updateProfileWearables and onReminderChanged send changes to
 * UserRepository.
 */
package com.seltafen.fitness.modules.profile.viewmodel

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.seltafen.fitness.modules.profile.cell.ConnectedAppCell
import com.seltafen.fitness.modules.profile.cell.ConnectedAppReminderCell
import com.seltafen.fitness.support.common.Event
import com.seltafen.fitness.support.exception.RequestException
import com.seltafen.fitness.support.model.Result
import com.seltafen.fitness.ui.cell.Cell
import com.seltafen.fitness.ui.core.BaseScopeViewModel
import com.seltafen.fitness.ui.data.FitnessTracker
import com.seltafen.fitness.ui.googlefit.GoogleFitApi
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.core.UserRepository
import com.seltafen.repository.fitbit.FitBitApiManager
import com.seltafen.repository.prefs.AppPreference

import kotlinx.coroutines.launch

class ConnectedAppViewModel(val app: Application, private val appPrefs: AppPreference) : BaseScopeViewModel(app) {

    /**
     * loadAvailableApps clears and refills this one list and posts it, so every posted Event
     * refers to this same instance.
     */
    val appList = mutableListOf<Cell>()

    val mConnectedApps = MutableLiveData<Event<List<Cell>>>()

    private val _fitBitDisconnected by lazy { MutableLiveData<Event<Pair<Boolean, FitnessTracker?>>>() }
    val fitBitDisconnected by lazy { _fitBitDisconnected as LiveData<Event<Pair<Boolean, FitnessTracker?>>> }

    fun loadAvailableApps() {
        appList.clear()
        // Enum values are visited in declaration order, so cell order follows the enum; values
        // other than GOOGLE_FIT and FITBIT add nothing.
        FitnessTracker.values().forEach {
            if (it == FitnessTracker.GOOGLE_FIT && appPrefs.isGoogleFitEnabled) {
                appList.add(ConnectedAppCell(it, false))
            } else if (it == FitnessTracker.FITBIT && appPrefs.isFitbitEnabled) {
                appList.add(ConnectedAppCell(it, false))
            }
        }
        // The infix or evaluates both sides, and a disabled tracker counts as false. For example,
        // Google Fit disabled and Fitbit enabled and authorized gives true.
        val isConnected = (if (appPrefs.isGoogleFitEnabled) GoogleFitApi.checkGoogleFitStatus(app) else false) or (if (appPrefs.isFitbitEnabled) FitBitApiManager.isAuthorized() else false)
        val trainer = TrainerRepository.trainer
        if (trainer?.showWearableConnectPopup() == true && isConnected) {
            val user = UserRepository.currentUser
            // With no current user, the reminder cell starts disabled.
            appList.add(ConnectedAppReminderCell(reminderEnabled = user != null && user.showWearableConnectPopup()))
        }
        mConnectedApps.postValue(Event(appList))
    }

    fun disconnectFitBit(type: FitnessTracker?) {
        launch {
            when (val response = FitBitApiManager.revokeUserAccessToken()) {
                is Result.Success -> {
                    // On success, the stored token is cleared before the disconnect is reported as
                    // true.
                    FitBitApiManager.saveUserAccessToken(null)
                    _fitBitDisconnected.postValue(Event(Pair(true, type)))
                }
                is Result.Failure -> {
                    // An unauthorized response means the token is already invalid, so treat it as disconnected
                    if ((response.exception as RequestException).statusCode == 401) {
                        _fitBitDisconnected.postValue(Event(Pair(true, type)))
                        FitBitApiManager.saveUserAccessToken(null)
                    } else {
                        // Other failures report false and leave the stored token in place.
                        _fitBitDisconnected.postValue(Event(Pair(false, type)))
                    }
                }
            }
        }

    }

    fun updateProfileWearables(tracker: FitnessTracker) {
        val isConnected = if (tracker == FitnessTracker.FITBIT) FitBitApiManager.isAuthorized() else GoogleFitApi.checkGoogleFitStatus(app)
        // tracker.value goes into the first list when connected and into the second otherwise, so
        // exactly one of the two lists is non-empty.
        UserRepository.updateProfileWearables(arrayListOf<String>().apply { if (isConnected) add(tracker.value) }, arrayListOf<String>().apply { if (!isConnected) add(tracker.value) })
    }

    fun onReminderChanged(cell: ConnectedAppReminderCell) {
        // Sends the opposite of the cell's current state; the cell itself is not changed here and
        // is refreshed later through onUserUpdated.
        UserRepository.updateWearableReminder(!cell.reminderEnabled)
    }

    /**
     * Placed after the property initializers, which run in textual order, so appList and
     * mConnectedApps exist when the first load runs.
     */
    init {
        loadAvailableApps()
    }

    fun onUserUpdated() {
        if (appList.isNotEmpty()) {
            // With no reminder cell, the default is true. A null current user then compares null
            // with true, so the list reloads.
            val isRemindersEnabled = (appList.find { it is ConnectedAppReminderCell } as? ConnectedAppReminderCell)?.reminderEnabled ?: true
            if (UserRepository.currentUser?.showWearableConnectPopup() != isRemindersEnabled) loadAvailableApps()
        }
    }
}
