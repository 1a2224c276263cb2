package com.seltafen.fitness

import com.google.firebase.FirebaseApp
import com.google.mlkit.common.MlKit
import com.google.mlkit.common.sdkinternal.MlKitContext

/**
 * App as Android starts it: Android runs the manifest's providers (FirebaseInitProvider, MlKitInitProvider) before
 * Application.onCreate, Robolectric not before it (robolectric issue 8461), so their steps come first here.
 */
class TestApp : App() {
    override fun onCreate() {
        FirebaseApp.initializeApp(this)
        // ML Kit keeps its context in a static, which the tests of one class share in one sandbox.
        if (runCatching { MlKitContext.getInstance() }.isFailure) MlKit.initialize(this)
        super.onCreate()
    }
}
