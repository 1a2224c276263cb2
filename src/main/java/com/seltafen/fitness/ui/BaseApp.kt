/*
 * Application base class on multidex support that lazily injects an AppPreference through Koin
 * and, at startup, conditionally configures and initializes the Facebook SDK with advertiser ID
 * collection disabled.
 */
package com.seltafen.fitness.ui

import androidx.multidex.MultiDexApplication
import com.seltafen.repository.prefs.AppPreference
import com.facebook.FacebookSdk
import org.koin.android.ext.android.inject

open class BaseApp : MultiDexApplication() {
  val appPreference: AppPreference by inject()

  override fun onCreate() {
    super.onCreate()
    if ("".isNotEmpty() && "".isNotEmpty()) {
      FacebookSdk.setApplicationId("")
      FacebookSdk.setClientToken("")
      FacebookSdk.setAdvertiserIDCollectionEnabled(false)
      FacebookSdk.setAutoInitEnabled(true)
      FacebookSdk.sdkInitialize(this)
    }
  }
}
