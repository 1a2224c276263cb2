/*
 * Reports whether the device's active network is Wi‑Fi, using the Application context that Koin
 * injects.
 */
package com.seltafen.repository.util

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import org.koin.core.KoinComponent
import org.koin.core.inject

object NetworkUtils : KoinComponent {
    val app by inject<Application>()

    fun isOnWifi(): Boolean {
        val connectivityManager =
            app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true
                }
            }
        } else {
            val activeNetwork = connectivityManager?.activeNetworkInfo
            if (activeNetwork != null) {
                // connected to wifi
                return activeNetwork.type == ConnectivityManager.TYPE_WIFI
            }
        }
        // Reached when there is no connectivity service, no active network, or an active network
        // that is not Wi‑Fi on API 23 and up.
        return false
    }
}
