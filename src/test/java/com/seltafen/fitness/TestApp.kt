package com.seltafen.fitness

import com.google.firebase.FirebaseApp
import com.google.mlkit.common.MlKit

/**
 * App as Android starts it: Android runs the manifest's providers (FirebaseInitProvider, MlKitInitProvider) before
 * Application.onCreate, Robolectric not before it (robolectric issue 8461), so their steps come first here.
 */
class TestApp : App() {
    override fun onCreate() {
        FirebaseApp.initializeApp(this)
        MlKit.initialize(this)
        super.onCreate()
    }
}
