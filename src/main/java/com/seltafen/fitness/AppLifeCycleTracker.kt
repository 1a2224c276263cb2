package com.seltafen.fitness

import android.app.Activity
import android.app.Application
import android.os.Bundle
import timber.log.Timber

/**
 * Counts the started activities to tell when the app comes to the foreground or goes to the
 * background.
 */
class AppLifeCycleTracker : Application.ActivityLifecycleCallbacks {

    private var startedActivities = 0

    override fun onActivityStarted(activity: Activity) {
        if (startedActivities++ == 0) Timber.d("App in foreground")
    }

    override fun onActivityStopped(activity: Activity) {
        if (--startedActivities == 0) Timber.d("App in background")
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
