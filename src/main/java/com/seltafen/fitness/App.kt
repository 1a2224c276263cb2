/*
 * Starts the Koin container, then runs the base application setup, registers lifecycle tracking,
 * plants a Timber crash-report tree, enables Stetho and retries any pending image uploads.
 */
package com.seltafen.fitness

import com.seltafen.fitness.di.Modules
import com.seltafen.fitness.ui.BaseApp
import com.seltafen.fitness.ui.timber.CrashReportTree
import com.seltafen.fitness.upload.ImageUploadUtils
import com.facebook.stetho.Stetho
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import timber.log.Timber

open class App : BaseApp() {
    override fun onCreate() {
        // Koin starts before super.onCreate(), so the modules are already loaded when the base
        // class setup runs.
        startKoin()
        super.onCreate()
        registerActivityLifecycleCallbacks(AppLifeCycleTracker())
        Timber.plant(CrashReportTree())

        Stetho.initializeWithDefaults(this)
        ImageUploadUtils.uploadPendingFiles()
    }

    private fun startKoin() {
        startKoin {
            androidLogger()
            androidContext(this@App)
            koin.loadModules(Modules.all)
            koin.createRootScope()
        }
    }

}
