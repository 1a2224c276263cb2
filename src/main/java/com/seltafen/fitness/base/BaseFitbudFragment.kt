/*
 * Lets fragments react to network changes. One NetworkCallback per fragment passes the system's
 * onAvailable and onLost on to hooks that do nothing unless overridden. Subclasses start listening
 * with registerNetworkChange and stop with unregisterNetworkChange. Both use the same callback
 * object, so the calls must be paired.
 */
package com.seltafen.fitness.base

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest

import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.fitness.ui.core.BaseViewModel

abstract class BaseFitbudFragment<VM : BaseViewModel> : BaseFragment<VM>() {
    /**
     * One instance is kept for the fragment's lifetime because unregistering must pass the same
     * object that was registered.
     */
    private val networkCallback: NetworkCallback = NetworkCallback()

    /**
     * Declared inner so it can call the fragment's overridable hooks.
     */
    inner class NetworkCallback : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            onNetworkAvailable(network)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            onNetworkLost(network)
        }
    }

    open fun registerNetworkChange() {

        // context is null when the fragment is not attached, and the cast then fails, so call this
        // only while the fragment is attached.
        val connectivityManager = (context?.getSystemService(
            Context.CONNECTIVITY_SERVICE
        )) as ConnectivityManager
        // The builder is used without added criteria.
        val builder = NetworkRequest.Builder()
        connectivityManager.registerNetworkCallback(
            builder.build(),
            networkCallback
        )
    }

    open fun unregisterNetworkChange() {
        val connectivityManager = (context?.getSystemService(
            Context.CONNECTIVITY_SERVICE
        )) as ConnectivityManager
        // Pair this with an earlier registerNetworkChange on the same fragment, since it removes
        // that same callback.
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    /**
     * Empty default hooks; subclasses override only the events they care about.
     */
    open fun onNetworkAvailable(network: Network) {}

    open fun onNetworkLost(network: Network) {}
}
