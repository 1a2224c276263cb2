package com.seltafen.fitness.ui.timber

import android.util.Log
import io.sentry.Sentry
import io.sentry.SentryLevel
import timber.log.Timber

/**
 * Sends errors logged through Timber to Sentry: the exception when there is one, else the message.
 */
class CrashReportTree : Timber.Tree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority < Log.ERROR) return
        if (t != null) {
            Sentry.captureException(t)
        } else {
            Sentry.captureMessage(message, SentryLevel.ERROR)
        }
    }
}
