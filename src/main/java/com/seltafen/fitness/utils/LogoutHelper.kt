/*
 * Koin-backed singleton whose app property fetches the Application from Koin once, lazily, with no
 * locking.
 */
package com.seltafen.fitness.utils

import android.app.Application
import org.koin.core.KoinComponent
import kotlin.LazyThreadSafetyMode

object LogoutHelper : KoinComponent {
    val app: Application by lazy(LazyThreadSafetyMode.NONE) { getKoin().get<Application>() }

    fun runPreLogoutCleaner() {
    }

}
