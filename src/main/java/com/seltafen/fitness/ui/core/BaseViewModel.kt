package com.seltafen.fitness.ui.core

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.AndroidViewModel

open class BaseViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Called by BaseFragment once the fragment's view has been created.
     */
    open fun doOnViewAttached() {}

    @Suppress("DEPRECATION")
    fun isConnected(): Boolean {
        val manager = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
