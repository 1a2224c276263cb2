/*
 * Sends app events to the Facebook SDK through one lazily created logger. Both log overloads drop
 * the event unless the build config holds both a client token and an app id. The overload with
 * parameters copies each map entry into a Bundle as a string.
 */
package com.seltafen.fitness.modules.analytics

import android.app.Application
import android.os.Bundle
import com.facebook.FacebookSdk
import com.seltafen.fitness.BuildConfig
import com.facebook.LoggingBehavior
import com.facebook.appevents.AppEventsLogger
import kotlin.LazyThreadSafetyMode
import org.koin.core.KoinComponent
import org.koin.core.get

object FacebookAnalytics : KoinComponent {
    /**
     * Resolved from Koin on first access; NONE means this lazy initialisation takes no lock.
     */
    internal val app by lazy(LazyThreadSafetyMode.NONE) { get<Application>() }

    private val appEventsLogger: AppEventsLogger? by lazy {
        if (isFacebookInitialized()) AppEventsLogger.newLogger(app) else null
    }

    fun enableDebug() {
        FacebookSdk.setIsDebugEnabled(true)
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
    }

    fun log(eventName: FacebookEvent) {
        if (!isFacebookInitialized()) return

        appEventsLogger?.logEvent(eventName.nameValue)
    }

    fun log(eventName: FacebookEvent, map: Map<FacebookEventParam, String>) {
        if (!isFacebookInitialized()) return

        val bundle = Bundle()
        // Params whose key strings are equal overwrite each other in the Bundle, so the later
        // entry wins.
        map.map { bundle.putString(it.key.key, it.value) }
        appEventsLogger?.logEvent(eventName.nameValue, bundle)
    }

    // Facebook is only usable when both the client token and the app id are configured.
    internal fun isFacebookInitialized(): Boolean {
        return BuildConfig.facebook_client_token.isNotEmpty() && BuildConfig.facebook_app_id.isNotEmpty()
    }
}
