package com.seltafen.fitness.ui.core

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.AndroidViewModel

open class BaseViewModel(app: Application) : AndroidViewModel(app) {

    private val connectivityManager =
        app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    /** Tells the view model when the network comes and goes, until it is cleared. */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = onConnectedToNetwork()
        override fun onLost(network: Network) = onDisconnectedFromNetwork()
    }

    init {
        connectivityManager?.registerDefaultNetworkCallback(networkCallback)
    }

    /**
     * Called by BaseFragment once the fragment's view has been created.
     */
    open fun doOnViewAttached() {}

    open fun onConnectedToNetwork() {}

    open fun onDisconnectedFromNetwork() {}

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean = connectivityManager?.activeNetworkInfo?.isConnected == true

    override fun onCleared() {
        connectivityManager?.unregisterNetworkCallback(networkCallback)
        super.onCleared()
    }
}
