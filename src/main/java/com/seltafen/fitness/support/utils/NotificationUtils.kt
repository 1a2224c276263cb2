/*
 * Saves and reads a notification on/off flag in the injected SharedPreferences, where a never-set
 * flag reads as true; apply() writes in the background.
 */
package com.seltafen.fitness.support.utils

import android.content.SharedPreferences
import org.koin.core.KoinComponent
import org.koin.core.inject

object NotificationUtils: KoinComponent {

    private val sharedPreferences: SharedPreferences by inject()
    fun setNotificationState(selectedState: Boolean){
        sharedPreferences.edit().putBoolean(NOTIFICATION_STATE,selectedState).apply()
    }
    fun getNotificationState(): Boolean{
        return sharedPreferences.getBoolean(NOTIFICATION_STATE, true)
    }

    private const val NOTIFICATION_STATE = "notification_state"
}
