package com.seltafen.fitness

import com.google.firebase.FirebaseApp

/**
 * App as Android starts it: Android runs the manifest's providers (FirebaseInitProvider) before
 * Application.onCreate, Robolectric only after it (robolectric issue 8461), so that step comes first here.
 */
class TestApp : App() {
    override fun onCreate() {
        FirebaseApp.initializeApp(this)
        super.onCreate()
    }
}
